package belnorix.pdf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.Test;

class PdfPageTest {

	@Test
	void textIsPlacedFromTheBottomAndRightAlignedTextEndsAtTheRightEdge() throws IOException {
		PdfPage pdf = new PdfPage("test.pdf");
		pdf.addPage();
		assertEquals(842f, pdf.getPageHeight(), 1f);
		pdf.writeText(30f, pdf.getPageHeight() - 50f, "Offerte €");
		pdf.setFont("Helvetica-Bold", 12f);
		pdf.writeTextAlignRight(266f, 400f, 300f, "Totaal 99,00");
		pdf.drawLine(30f, 394f, 566f, 394f);
		pdf.addPage();
		pdf.setFont("Times-Roman", 10f);
		pdf.writeText(30f, 100f, "Tweede pagina ✓");
		assertThrows(IllegalArgumentException.class, () -> pdf.setFont("Comic", 10f));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		pdf.save(bos);

		Map<String, float[]> lines = new HashMap<>();
		try (PDDocument doc = PDDocument.load(bos.toByteArray())) {
			assertEquals(2, doc.getNumberOfPages());
			PDFTextStripper stripper = new PDFTextStripper() {
				@Override
				protected void writeString(String text, List<TextPosition> tps) throws IOException {
					TextPosition first = tps.get(0), last = tps.get(tps.size() - 1);
					lines.put(text, new float[] { first.getXDirAdj(), last.getXDirAdj() + last.getWidthDirAdj(),
							first.getPageHeight() - first.getYDirAdj() });
					super.writeString(text, tps);
				}
			};
			String all = stripper.getText(doc);
			assertTrue(all.contains("Tweede pagina ?"), all);
		}
		float[] title = lines.get("Offerte €");
		assertEquals(30f, title[0], 0.5f);
		assertEquals(792f, title[2], 0.5f);
		float[] total = lines.get("Totaal 99,00");
		assertEquals(566f, total[1], 0.5f);
		assertEquals(400f, total[2], 0.5f);
	}
}
