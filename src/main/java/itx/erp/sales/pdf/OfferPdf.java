/*
 * Lays out an offer as a PDF with PdfPage. build draws the company details, then the title block
 * with customer and subject, then a table of offer lines followed by the totals, starting new
 * pages when rows run low. save builds the document once, on first use, and writes it to a stream
 * or a file. Later saves reuse the same document, so a setOffer after building does not change the
 * output. Vertical positions count down from pageHeight in steps of 18 per text line.
 */
package itx.erp.sales.pdf;

import itx.erp.customer.model.Address;
import itx.erp.sales.model.Offer;
import itx.erp.sales.model.OfferLine;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import belnorix.pdf.PdfPage;
import belnorix.util.NumberUtil;

public class OfferPdf {

    protected Offer offer;
    protected PdfPage pdf;

    public OfferPdf(Offer offer) {
        setOffer(offer);

    }

    public Offer getOffer() {
        return offer;
    }

    public void setOffer(Offer offer) {
        this.offer = offer;
    }

    public void build() throws IOException {
        // Calling build again starts a fresh document and discards the pages drawn before.
        this.pdf = new PdfPage("test.pdf");
        pdf.addPage();

        leftHeader();
        rightHeader();
        // topHeader ends no lower than pageHeight - 326, above the table header that renderLines
        // draws at pageHeight - 360.
        topHeader();
        renderLines();
    }

    protected void leftHeader() throws IOException {
        float x = 30f;
        float y = pdf.getPageHeight() - 50;

        pdf.writeText(x, y, "1000 AA Voorbeeldstad");
        pdf.writeText(x, y - 18f, "Voorbeeldstraat 1");
        pdf.writeText(x, y - 36f, "Kvknr: 00000000");
        pdf.writeText(x, y - 54f, "BTW: NL000000000B01");
    }

    protected void rightHeader() throws IOException {

        float x = pdf.getPageWidth() - 30f;
        float y = pdf.getPageHeight() - 50;
        pdf.writeTextAlignRight(x - 400f, y, 400f, "Tel: 000 000 0000");
        pdf.writeTextAlignRight(x - 400f, y - 18f, 400f, "Mail: info@company.example");
        pdf.writeTextAlignRight(x - 400f, y - 36f, 400f, "NL00BANK 000 000 0000");
    }


    protected void topHeader() throws IOException {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

        float ytop = pdf.getPageHeight() - 50;

        pdf.setFont("Helvetica-Bold", 18f);
        ytop = ytop - 120f;
        pdf.writeText(30f, ytop, "Offerte");
        pdf.setFont("Helvetica", 12f);


        ytop = ytop - 30f;
        pdf.writeText(30f, ytop, "Offertenummer: " + this.offer.getOfferNumber());

        if (this.offer.getOfferDate() != null) {
            ytop = ytop - 18f;
            pdf.writeText(30f, ytop, "Offertedatum: " + sdf.format(this.offer.getOfferDate()));
        }

        // Every branch below lowers ytop by 36, and 36 more come before the subject, so the
        // subject lands at pageHeight - 326 with an offer date or pageHeight - 308 without one.
        ytop = ytop - 36f;
        if (this.offer.getCustomer() != null) {
            pdf.writeText(30f, ytop, this.offer.getCustomer().getCustomerName());
            
            if(this.offer.getCustomer().getAddresses().size() > 0) {
                ytop = ytop - 18f;
                // Only the customer's first address is printed.
                Address a = this.offer.getCustomer().getAddresses().get(0);

                String street = a.getStreet() + " " + a.getStreetNo();
                pdf.writeText(30f, ytop, street.trim());
                
                ytop = ytop - 18f;
                String zipCity = a.getZipcode() + " " + a.getCity();
                pdf.writeText(30f, ytop, zipCity);

            }else {
                ytop = ytop - 36f;
            }
        } else {
            ytop = ytop - 36f;
        }

        ytop = ytop - 36f;
        pdf.writeText(30f, ytop, "Betreft: " + this.offer.getSubject());


    }

    protected void renderHeaderLines(float ytop) throws IOException {

        // Columns are 80-wide right-aligned boxes: amount 250–330, price 330–410, VAT 410–490, and
        // the total ending 30 from the right edge; the underline runs from x 30 to that same edge.
        float xtotal = pdf.getPageWidth() - 110f;

        pdf.setFont("Helvetica-Bold", 12f);

        pdf.writeText(30f, ytop, "Omschrijving");
        pdf.writeTextAlignRight(250f, ytop, 80f, "Aantal");
        pdf.writeTextAlignRight(330f, ytop, 80f, "Bedrag");
        pdf.writeTextAlignRight(410f, ytop, 80f, "Btw");
        pdf.writeTextAlignRight(xtotal, ytop, 80f, "Totaal");

        pdf.setFont("Helvetica", 12f);

        pdf.drawLine(30f, ytop - 6f, xtotal + 80f, ytop - 6f);
    }

    protected void renderLines() throws IOException {

        float ytop = pdf.getPageHeight() - 360f;
        float xtotal = pdf.getPageWidth() - 110f;

        renderHeaderLines(ytop);

        List<OfferLine> lines = getOffer().getLines();
        DecimalFormat df = new DecimalFormat("0.00");

        for (int x = 0; x < lines.size(); x++) {
            ytop = ytop - 18f;

            // Rows step 18 down before drawing, so the first row sits at pageHeight - 378. Once a
            // row would fall below 100, the notice goes on the current page and the font is reset
            // because the notice leaves it oblique. The new page then restarts the header at
            // pageHeight - 100, with its first row at pageHeight - 118.
            if (ytop < 100) {
                renderNextpageNotice();
                pdf.setFont("Helvetica", 12f);
                pdf.addPage();

                // reset header for new pages:
                ytop = pdf.getPageHeight() - 100;
                renderHeaderLines(ytop);
                ytop = ytop - 18f; // adjust ytop for lines
            }

            OfferLine ol = lines.get(x);

            pdf.writeText(30f, ytop, ol.getShortDescription());
            pdf.writeTextAlignRight(250f, ytop, 80f, df.format(ol.getAmount()));
            pdf.writeTextAlignRight(330f, ytop, 80f, NumberUtil.formatPrice(ol.getPriceExclVat()));
            // With a dot decimal separator, 21.0 formats as "21.00", loses ".00" and prints "21%",
            // while 5.5 becomes "5.50" and then "5,50%".
            String vatp = df.format(ol.getVatPercentage());
            vatp = vatp.replaceAll(".00", "");
            vatp = vatp.replace(".", ",");
            pdf.writeTextAlignRight(410f, ytop, 80f, vatp + "%");
            pdf.writeTextAlignRight(xtotal, ytop, 80f, NumberUtil.formatPrice(ol.getTotalInclVat()));
        }

        // The totals start 36 below the last row and take 18 more for each VAT rate and the total.
        // When the lowest would come below 100, they go on a new page.
        Map<Double, Double> vatTotals = getOffer().getVatTotals();
        // With two VAT rates and the last row at 190, the lowest total lands at 190 - 90 = 100 and
        // stays on this page; at 180 it would reach 90, so everything moves to a page starting at
        // pageHeight - 100.
        if (ytop - 18f * (3 + vatTotals.size()) < 100) {
            renderNextpageNotice();
            pdf.setFont("Helvetica", 12f);
            pdf.addPage();
            ytop = pdf.getPageHeight() - 100;
        }

        ytop = ytop - 18f;
        ytop = ytop - 18f;

        pdf.writeTextAlignRight(266f, ytop, 300f, "Totaal excl. btw " + NumberUtil.formatPrice(getOffer().getTotalCalculatedPrice()));

        // getVatTotals lists the rates lowest first.
        for (Double d : vatTotals.keySet()) {
            ytop = ytop - 18f;

            String btw = df.format(d);
            // Uses a literal replace without the comma step, so 21.0 prints "Btw 21%" and 5.5
            // prints "Btw 5.50%".
            btw = btw.replace(".00", "");
            pdf.writeTextAlignRight(266f, ytop, 300f, "Btw " + btw + "% " + NumberUtil.formatPrice(vatTotals.get(d)));
        }

        ytop = ytop - 18f;
        pdf.writeTextAlignRight(266f, ytop, 300f, "Totaal " + NumberUtil.formatPrice(getOffer().getTotalCalculatedPriceInclVat()));


    }

    public void renderNextpageNotice() throws IOException {
        // Leaves the oblique font set, which is why every caller sets Helvetica 12 again
        // afterwards.
        pdf.setFont("Helvetica-Oblique", 12f);
        pdf.writeText(185f, 45f, "Offerte gaat verder op de volgende pagina");
    }

    public void save(OutputStream os) throws IOException {
        // Builds on the first save only; later calls write the same pages again.
        if (this.pdf == null) {
            build();
        }
        this.pdf.save(os);
    }

    public void save(String path) throws IOException {
        if (this.pdf == null) {
            build();
        }
        this.pdf.save(new File(path));
    }

}
