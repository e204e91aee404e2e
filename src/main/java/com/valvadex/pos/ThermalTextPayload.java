package com.valvadex.pos;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Selects and validates receipt payloads. */
final class ThermalTextPayload {
    static String choose(String a5, String thermal80, int paperMm) throws IOException {
        if (paperMm != 58 && paperMm != 80) throw new IOException("Unsupported paper width");
        // The 80 mm payload is used only on 80 mm paper; otherwise the default payload is kept.
        String payload = paperMm == 80 && thermal80 != null && !thermal80.isEmpty()
                ? thermal80 : a5;
        if (payload == null || payload.isEmpty()) throw new IOException("Receipt payload missing");
        return payload;
    }

    static void envelope(byte[] receipt) throws IOException {
        if (receipt == null || receipt.length < 5 || receipt.length > 110_000
                || (receipt[0] & 0xff) != 0x1b || (receipt[1] & 0xff) != 0x40
                || (receipt[receipt.length - 3] & 0xff) != 0x1d
                || (receipt[receipt.length - 2] & 0xff) != 0x56
                || (receipt[receipt.length - 1] & 0xff) != 0x00)
            throw new IOException("Invalid receipt envelope");
    }

    // Inserts the receipt label right after the ESC @ initialiser.
    static byte[] prefix(byte[] receipt, String canonicalId) throws IOException {
        envelope(receipt);
        if (canonicalId == null || canonicalId.length() > 200
                || !canonicalId.matches("[\\x20-\\x7e]+\\n")
                || receipt.length + canonicalId.length() > 110_000)
            throw new IOException("Invalid receipt label");
        byte[] id = canonicalId.getBytes(StandardCharsets.US_ASCII);
        byte[] result = new byte[receipt.length + id.length];
        System.arraycopy(receipt, 0, result, 0, 2);       // ESC @
        System.arraycopy(id, 0, result, 2, id.length);      // receipt label
        System.arraycopy(receipt, 2, result, 2 + id.length, receipt.length - 2);
        return result;
    }

    // Between ESC @ and the GS V trailer only line feeds and printable ASCII are allowed.
    static void validate(byte[] receipt) throws IOException {
        envelope(receipt);
        for (int i = 2; i < receipt.length - 3; i++) {
            int b = receipt[i] & 0xff;
            if (b == 0x0a || (b >= 0x20 && b <= 0x7e)) continue;
            throw new IOException("Only receipt text is permitted");
        }
    }

}
