/*
 * Builds a PDF with PDFBox, keeping one open content stream for the current page. Drawing calls
 * get it through content, which creates the first page on demand and opens the stream lazily.
 * addPage and save close the stream, so the order of calls decides which page output lands on. The
 * font and size chosen with setFont apply to every later text call until changed.
 */
package belnorix.pdf;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * A PDF document of A4 pages written page by page. Coordinates are PDF points (1/72 inch) with
 * the origin at the bottom left: y counts upward from the bottom edge. Text is drawn with one of
 * the standard 14 fonts (default Helvetica 12).
 */
public class PdfPage {

	protected static final Map<String, PDType1Font> STANDARD_FONTS = new HashMap<String, PDType1Font>();
	static {
		for (PDType1Font f : new PDType1Font[] { PDType1Font.TIMES_ROMAN, PDType1Font.TIMES_BOLD,
				PDType1Font.TIMES_ITALIC, PDType1Font.TIMES_BOLD_ITALIC, PDType1Font.HELVETICA,
				PDType1Font.HELVETICA_BOLD, PDType1Font.HELVETICA_OBLIQUE, PDType1Font.HELVETICA_BOLD_OBLIQUE,
				PDType1Font.COURIER, PDType1Font.COURIER_BOLD, PDType1Font.COURIER_OBLIQUE,
				PDType1Font.COURIER_BOLD_OBLIQUE, PDType1Font.SYMBOL, PDType1Font.ZAPF_DINGBATS }) {
			// Fonts are keyed by their base font name, which is the text setFont expects, e.g.
			// "Helvetica-Bold".
			STANDARD_FONTS.put(f.getBaseFont(), f);
		}
	}

	protected String filename;
	protected PDDocument document = new PDDocument();
	protected PDRectangle pageSize = PDRectangle.A4;
	protected PDPage page;
	protected PDPageContentStream content;
	protected PDFont font = PDType1Font.HELVETICA;
	protected float fontSize = 12f;

	public PdfPage(String filename) {
		this.filename = filename;
	}

	/** Starts a new page; the following drawing goes onto it. */
	public void addPage() throws IOException {
		closeContent();
		page = new PDPage(pageSize);
		document.addPage(page);
	}

	public float getPageWidth() {
		return pageSize.getWidth();
	}

	public float getPageHeight() {
		return pageSize.getHeight();
	}

	/**
	 * Selects a standard 14 font by its name, e.g. "Helvetica", "Helvetica-Bold", "Times-Roman",
	 * "Courier-Oblique".
	 */
	public void setFont(String name, float size) {
		PDType1Font f = STANDARD_FONTS.get(name);
		// An unknown name throws before any field changes, so the previous font and size stay in
		// effect.
		if (f == null) {
			throw new IllegalArgumentException("Unknown standard font: " + name);
		}
		this.font = f;
		this.fontSize = size;
	}

	/** Writes text with its baseline starting at (x, y). */
	public void writeText(float x, float y, String text) throws IOException {
		String t = printable(text);
		PDPageContentStream cs = content();
		cs.beginText();
		// The font is set inside every text block, so a setFont between calls takes effect on the
		// next one.
		cs.setFont(font, fontSize);
		cs.newLineAtOffset(x, y);
		cs.showText(t);
		cs.endText();
	}

	/** Writes text so that it ends at x + width, on the baseline y. */
	public void writeTextAlignRight(float x, float y, float width, String text) throws IOException {
		String t = printable(text);
		// Font widths are in thousandths of the font size. A string 2000 units wide at 12 points
		// is 24 points, so with x 50 and width 100 the text starts at 126.
		float w = font.getStringWidth(t) / 1000f * fontSize;
		writeText(x + width - w, y, t);
	}

	public void drawLine(float x1, float y1, float x2, float y2) throws IOException {
		PDPageContentStream cs = content();
		cs.moveTo(x1, y1);
		cs.lineTo(x2, y2);
		cs.stroke();
	}

	/** Writes the document; more may be drawn and saved afterwards. */
	public void save(OutputStream os) throws IOException {
		closeContent();
		document.save(os);
	}

	public void save(File file) throws IOException {
		closeContent();
		document.save(file);
	}

	protected PDPageContentStream content() throws IOException {
		if (page == null) {
			addPage();
		}
		if (content == null) {
			// The stream opens in append mode with compression. After save has closed it, new
			// drawing opens another stream on the same page that adds to the earlier content.
			content = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true);
		}
		return content;
	}

	protected void closeContent() throws IOException {
		if (content != null) {
			content.close();
			content = null;
		}
	}

	/** Null becomes empty text. */
	protected String printable(String text) {
		return text == null ? "" : text;
	}
}
