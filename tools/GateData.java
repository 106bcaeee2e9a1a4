// Writes the trial gate's resources (SmsWrapperCanvas) into src/main/resources:
// smsWrapperTexts, smsWrapperLanguages, profiles, smsWrapperFonts.png + smsWrapperDesc.bin,
// smsWrapperLogo.png, arrow_up.png, arrow_down.png. Run from the repo root: java tools/GateData.java
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import javax.imageio.ImageIO;

/**
 * Builds the trial gate's data and images with standard Java I/O and AWT, writing each result
 * under OUT. main encodes the English and Italian text tables one after the other through block,
 * then writes the language list and the payment profiles as plain ASCII. It then calls font to
 * render the glyph atlas and its descriptor, and draws the logo and both arrows. A single
 * little-endian helper, u16, encodes every binary field. One bold TrueType file, loaded by dejavu,
 * supplies glyphs for both the atlas and the logo.
 */
public class GateData {
    /**
     * The trailing slash is needed because each output file name is appended by plain string
     * concatenation; the path is relative to the working directory.
     */
    static final String OUT = "src/main/resources/";

    // texts[0..36] per language (SmsWrapperCanvas text indices); ASCII only
    static final String[] EN = {
        "SELECT", "NEXT", "CONFIRM", "BACK", "EXIT",
        "MAIN MENU", "BUY FULL GAME", "SEND SMS", "PLAY DEMO", "ENTER CODE", "HELP", "TERMS", "EXIT",
        "PLAY", "TRY AGAIN", "RETRY CODE", "OK", "BUY AGAIN",
        "INTERNATIONAL",
        "THE FULL GAME COSTS $. CHOOSE SEND SMS TO BUY IT.",
        "YOU WILL BE CHARGED $1 ($2 $3).",
        "SENDING SMS...",
        "SMS SENT. YOUR CODE WILL ARRIVE BY SMS.",
        "THE SMS COULD NOT BE SENT. PLEASE TRY AGAIN LATER.",
        "THE DEMO IS OVER. BUY THE FULL GAME TO GO ON PLAYING.",
        "ENTER THE CODE YOU RECEIVED BY SMS",
        "UNLOCK SUCCESSFUL! ENJOY THE FULL GAME.",
        "WRONG CODE. PLEASE CHECK IT AND TRY AGAIN.",
        "HELP. THE DEMO LETS YOU PLAY FOR A LIMITED TIME. TO UNLOCK THE FULL GAME, CHOOSE BUY FULL GAME, "
            + "PICK A WAY TO PAY AND SEND THE SMS. THE PRICE IS SHOWN BEFORE YOU SEND IT AND IS CHARGED "
            + "ONCE TO YOUR PHONE BILL. A FEW MINUTES LATER YOU RECEIVE AN SMS WITH YOUR UNLOCK CODE. "
            + "START THE GAME AGAIN, CHOOSE ENTER CODE, TYPE THE CODE WITH THE NUMBER KEYS (LEFT DELETES "
            + "THE LAST DIGIT) AND CONFIRM WITH OK. IF THE SMS CANNOT BE SENT, CHECK YOUR SIGNAL AND "
            + "CREDIT AND TRY AGAIN LATER: NOTHING IS CHARGED FOR A MESSAGE THAT WAS NOT SENT. KEEP THE "
            + "SMS WITH YOUR CODE, YOU MAY NEED IT AGAIN AFTER YOU REINSTALL THE GAME. YOU MUST BE THE "
            + "BILL PAYER OR HAVE THE BILL PAYER'S PERMISSION. FOR QUESTIONS WRITE TO SUPPORT@VENDOR.EXAMPLE.",
        "THE DEMO LASTS $ SECONDS. BUY THE FULL GAME TO PLAY WITHOUT A TIME LIMIT.",
        "-", "-", "-",
        "CHOOSE HOW TO PAY",
        "CHOOSE YOUR LANGUAGE",
        "PLEASE HOLD THE PHONE UPRIGHT",
        "ENGLISH",
    };
    /**
     * Must keep the same order and count as EN, because the tables are read by index; block checks
     * only the count, not the meaning. The last entry is the language's own name.
     */
    static final String[] IT = {
        "SCEGLI", "AVANTI", "CONFERMA", "INDIETRO", "ESCI",
        "MENU PRINCIPALE", "COMPRA IL GIOCO", "INVIA SMS", "GIOCA LA DEMO", "INSERISCI CODICE", "AIUTO",
        "CONDIZIONI", "ESCI", "GIOCA", "RIPROVA", "RIPROVA CODICE", "OK", "COMPRA ANCORA",
        "INTERNAZIONALE",
        "IL GIOCO COMPLETO COSTA $. SCEGLI INVIA SMS PER COMPRARLO.",
        "TI COSTERA $1 ($2 $3).",
        "INVIO SMS...",
        "SMS INVIATO. IL CODICE ARRIVERA PER SMS.",
        "IMPOSSIBILE INVIARE L'SMS. RIPROVA PIU TARDI.",
        "LA DEMO E FINITA. COMPRA IL GIOCO COMPLETO PER CONTINUARE.",
        "INSERISCI IL CODICE RICEVUTO PER SMS",
        "SBLOCCO RIUSCITO! BUON DIVERTIMENTO.",
        "CODICE ERRATO. CONTROLLALO E RIPROVA.",
        "AIUTO. LA DEMO TI FA GIOCARE PER UN TEMPO LIMITATO. PER SBLOCCARE IL GIOCO COMPLETO SCEGLI "
            + "COMPRA IL GIOCO, SCEGLI COME PAGARE E INVIA L'SMS. IL PREZZO TI VIENE MOSTRATO PRIMA "
            + "DELL'INVIO E VIENE ADDEBITATO UNA SOLA VOLTA SUL TUO CONTO TELEFONICO. POCHI MINUTI DOPO "
            + "RICEVI UN SMS CON IL CODICE DI SBLOCCO. AVVIA DI NUOVO IL GIOCO, SCEGLI INSERISCI CODICE, "
            + "SCRIVI IL CODICE CON I TASTI NUMERICI (SINISTRA CANCELLA L'ULTIMA CIFRA) E CONFERMA CON "
            + "OK. SE L'SMS NON PARTE, CONTROLLA IL SEGNALE E IL CREDITO E RIPROVA PIU TARDI: UN "
            + "MESSAGGIO NON INVIATO NON COSTA NULLA. CONSERVA L'SMS CON IL CODICE, POTREBBE SERVIRTI "
            + "DI NUOVO SE REINSTALLI IL GIOCO. DEVI ESSERE IL TITOLARE DEL CONTO O AVERNE IL PERMESSO. "
            + "PER DOMANDE SCRIVI A SUPPORT@VENDOR.EXAMPLE.",
        "LA DEMO DURA $ SECONDI. COMPRA IL GIOCO COMPLETO PER GIOCARE SENZA LIMITI DI TEMPO.",
        "-", "-", "-",
        "SCEGLI COME PAGARE",
        "SCEGLI LA LINGUA",
        "TIENI IL TELEFONO IN VERTICALE",
        "ITALIANO",
    };

    /**
     * Embedded in the profile text field after the [EN] marker, so it must contain no ';' (the
     * field separator), and it must stay ASCII or getBytes turns other characters into '?'.
     */
    static final String TERMS_EN = "BY SENDING THIS SMS YOU BUY THE FULL VERSION OF THIS GAME FOR "
        + "3.00 EUR (2.46 EUR PLUS VAT), CHARGED ONCE TO YOUR PHONE BILL OR TAKEN FROM YOUR CREDIT. "
        + "NO SUBSCRIPTION IS STARTED AND NO OTHER MESSAGE IS CHARGED. YOUR OPERATOR'S NORMAL COST "
        + "OF SENDING AN SMS MAY APPLY. THE UNLOCK CODE ARRIVES BY SMS WITHIN A FEW MINUTES: ENTER "
        + "IT IN THE GAME MENU TO REMOVE THE TIME LIMIT OF THE DEMO. THE CODE WORKS ONLY ON THIS "
        + "PHONE. YOU MUST BE THE BILL PAYER OR HAVE THE BILL PAYER'S PERMISSION, AND BE 16 YEARS "
        + "OR OLDER. IF NO CODE ARRIVES WITHIN ONE DAY, WRITE TO SUPPORT@VENDOR.EXAMPLE WITH YOUR "
        + "PHONE NUMBER AND THE TIME OF SENDING. PRICES ARE IN EUROS AND INCLUDE VAT. THE SERVICE IS "
        + "OFFERED BY THE GAME'S PUBLISHER. BY GOING ON YOU ACCEPT THESE TERMS.";
    /**
     * Paired with the [IT] marker in the same profile field, under the same rules as TERMS_EN.
     */
    static final String TERMS_IT = "INVIANDO QUESTO SMS COMPRI LA VERSIONE COMPLETA DI QUESTO GIOCO "
        + "PER 3.00 EUR (2.46 EUR PIU IVA), ADDEBITATI UNA SOLA VOLTA SUL CONTO TELEFONICO O SCALATI "
        + "DAL CREDITO. NON SI ATTIVA NESSUN ABBONAMENTO E NESSUN ALTRO MESSAGGIO HA COSTI. PUO "
        + "ESSERE APPLICATO IL NORMALE COSTO DI INVIO DI UN SMS DEL TUO OPERATORE. IL CODICE DI "
        + "SBLOCCO ARRIVA PER SMS IN POCHI MINUTI: INSERISCILO NEL MENU DEL GIOCO PER TOGLIERE IL "
        + "LIMITE DI TEMPO DELLA DEMO. IL CODICE FUNZIONA SOLO SU QUESTO TELEFONO. DEVI ESSERE IL "
        + "TITOLARE DEL CONTO O AVERNE IL PERMESSO, E AVERE ALMENO 16 ANNI. SE IL CODICE NON ARRIVA "
        + "ENTRO UN GIORNO, SCRIVI A SUPPORT@VENDOR.EXAMPLE CON IL TUO NUMERO E L'ORA DELL'INVIO. I "
        + "PREZZI SONO IN EURO E IVA INCLUSA. IL SERVIZIO E OFFERTO DALL'EDITORE DEL GIOCO. "
        + "CONTINUANDO ACCETTI QUESTE CONDIZIONI.";

    /**
     * Writes the text blocks in the order EN then IT, which matches the order of names in
     * smsWrapperLanguages.
     */
    public static void main(String[] a) throws Exception {
        // Both language blocks are collected back to back into one buffer, and the buffer becomes
        // a single file.
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        block(t, EN);
        block(t, IT);
        Files.write(Paths.get(OUT + "smsWrapperTexts"), t.toByteArray());
        // Each name ends with ';', including the last one, and the list order must match the order
        // of the blocks.
        Files.write(Paths.get(OUT + "smsWrapperLanguages"), "ENGLISH;ITALIANO;".getBytes(StandardCharsets.US_ASCII));
        // 12 fields: code; name; displayed name; service; currency; delivery; prefix; dependence; id; keyword; number; texts
        String p = "EN_SMS;KOL3 SMS;PAY BY SMS;PREMIUM SMS;EUR;SMS;2.46;PLUS VAT;3.00;KOL;48400;[EN]"
            + TERMS_EN + "[IT]" + TERMS_IT + ";\n"
            + "EN_WAP;KOL3 WAP;PAY ONLINE;WEB;EUR;WAP;2.46;PLUS VAT;3.00;;;"
            + "[EN]BUY THE FULL GAME ON THE WEB.[IT]COMPRA IL GIOCO COMPLETO SUL WEB.;\n";
        // Each profile line ends with ";\n". The WAP line leaves the tenth and eleventh fields
        // empty, so it has two consecutive empty fields before its texts.
        Files.write(Paths.get(OUT + "profiles"), p.getBytes(StandardCharsets.US_ASCII));
        font();
        // image() builds its Color from the rgb value alone, so the logo background is fully
        // opaque.
        BufferedImage logo = image(120, 40, 0xFF6D20);
        Graphics2D g = logo.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(dejavu(28f));
        g.setColor(Color.WHITE);
        FontMetrics m = g.getFontMetrics();
        // Centres the text: x = (120 - textWidth) / 2, and the baseline sits half the spare height
        // down plus the ascent. For example, with a height of 33 and an ascent of 26, the baseline
        // is (40 - 33) / 2 + 26 = 29.
        g.drawString("KOL3", (120 - m.stringWidth("KOL3")) / 2, (40 - m.getHeight()) / 2 + m.getAscent());
        ImageIO.write(logo, "png", new File(OUT + "smsWrapperLogo.png"));
        ImageIO.write(arrow(true), "png", new File(OUT + "arrow_up.png"));
        ImageIO.write(arrow(false), "png", new File(OUT + "arrow_down.png"));
    }

    // u16 blockLen, u16 T, T bytes of strings, u16 (unused), u16 count, (count-1) x u16 end offsets; LE
    static void block(ByteArrayOutputStream out, String[] s) throws IOException {
        // A wrong count fails the run instead of shifting every later index.
        if (s.length != 37) throw new IllegalStateException("37 texts expected, got " + s.length);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] ends = new int[s.length];
        for (int i = 0; i < s.length; i++) {
            // Non-empty texts make each end offset strictly greater than the previous one.
            if (s[i].isEmpty()) throw new IllegalStateException("empty text " + i);
            // US_ASCII encoding gives one byte per character; any character outside ASCII is
            // replaced by '?'.
            data.write(s[i].getBytes(StandardCharsets.US_ASCII));
            ends[i] = data.size();
        }
        int T = data.size();
        // blockLen counts every byte after itself: 2 (T) + T + 2 (unused) + 2 (count) + 2 × 36
        // offsets = T + 78, which is the same as T + 2 × 37 + 4.
        u16(out, T + 2 * s.length + 4);
        u16(out, T);
        data.writeTo(out);
        u16(out, 0);
        u16(out, s.length);
        // The last end is skipped because it always equals T. For example, texts "AB" and "C" give
        // ends 2 and 3 with T = 3, so only 2 is written.
        for (int i = 0; i < s.length - 1; i++) u16(out, ends[i]);
    }

    /**
     * Writes the low byte first. Any bits above 16 are dropped without an error, so T and every
     * offset must stay below 65536.
     */
    static void u16(OutputStream o, int v) throws IOException {
        o.write(v & 0xFF);
        o.write(v >> 8 & 0xFF);
    }

    /**
     * createFont returns a font of size 1, so deriveFont sets the real size. The method reloads
     * the file on each call and throws if the file cannot be read.
     */
    static Font dejavu(float size) throws Exception {
        return Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf")).deriveFont(size);
    }

    // Glyph atlas: codes 32..95 and 123..126 plus code 24 (the fallback, drawn as '?'); all cells have the
    // line height. Record: u16 code, u16 x, u16 y, u8 width (= advance + 1), u8 height. Header: u16 maxCode.
    static void font() throws Exception {
        Font f = dejavu(12f);
        FontMetrics m = image(1, 1, 0).createGraphics().getFontMetrics(f);
        // The cell height h is ascent plus descent, so every cell has the same height. The atlas
        // is 256 pixels wide.
        int h = m.getAscent() + m.getDescent(), aw = 256, x = 0, y = 0;
        // Code 24 goes first, so it becomes the first record and the top-left cell.
        StringBuilder codes = new StringBuilder().append((char) 24);
        // Keeps every code from 32 to 126 outside 'a'..'z', which is 69 characters. With code 24
        // added, the atlas has 70 cells.
        for (char c = 32; c < 127; c++) if (c < 'a' || c > 'z') codes.append(c);
        // This first pass only counts rows. It repeats the wrap rule of the drawing pass exactly,
        // so the image height, rows × h, holds every cell.
        int rows = 1;
        for (int i = 0; i < codes.length(); i++) {
            int w = m.charWidth(glyph(codes.charAt(i))) + 1;
            // A cell wraps when its width would pass the atlas edge. The 2-pixel gap after a cell
            // is not part of this test.
            if (x + w > aw) { x = 0; rows++; }
            x += w + 2;
        }
        BufferedImage img = new BufferedImage(aw, rows * h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(f);
        g.setColor(Color.WHITE);
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        // The header comes before the records; 126 is the highest code written.
        u16(d, 126);
        x = 0;
        for (int i = 0; i < codes.length(); i++) {
            char c = codes.charAt(i);
            int w = m.charWidth(glyph(c)) + 1;
            if (x + w > aw) { x = 0; y += h; }
            g.setClip(x, y, w, h); // cells 2 px apart, ink clipped to the cell
            // Drawing at y plus the ascent puts the top of the glyph at the top of the cell.
            g.drawString(String.valueOf(glyph(c)), x, y + m.getAscent());
            // Each record is 8 bytes. Width and height are written as single bytes, so both must
            // stay below 256.
            u16(d, c); u16(d, x); u16(d, y); d.write(w); d.write(h);
            x += w + 2;
        }
        ImageIO.write(img, "png", new File(OUT + "smsWrapperFonts.png"));
        Files.write(Paths.get(OUT + "smsWrapperDesc.bin"), d.toByteArray());
    }

    /**
     * Both passes use this mapping, so code 24 is measured and drawn as '?' with matching width.
     */
    static char glyph(char c) {
        return c == 24 ? '?' : c;
    }

    /**
     * Fills the whole image with an opaque colour. It serves both as the 1×1 scratch image used
     * for font metrics and as the logo background.
     */
    static BufferedImage image(int w, int h, int rgb) {
        BufferedImage i = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = i.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        return i;
    }

    static BufferedImage arrow(boolean up) {
        BufferedImage i = new BufferedImage(16, 8, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = i.createGraphics();
        g.setColor(Color.WHITE);
        // The background stays transparent. The up arrow has its tip at (8,0) and its base along y
        // = 8; the down arrow has its tip at (8,8) and its base along y = 0.
        g.fillPolygon(new int[] {0, 8, 16}, up ? new int[] {8, 0, 8} : new int[] {0, 8, 0}, 3);
        return i;
    }
}
