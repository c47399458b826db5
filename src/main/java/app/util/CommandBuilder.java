package app.util;

import android.content.Context;

import com.briraro.managerhrs.R;

/**
 * Commandes AT du boîtier radio et contrôle des trames reçues.
 */
public class CommandBuilder {

    /**
     * Ligne AT envoyée en premier : mode APC actif avant un échange radio (true), inactif avant les
     * interrogations du boîtier lui-même (false). Sa réponse est lue et ignorée.
     */
    public static String getSocketToModeAPCFrame(boolean radio) {
        return "at$apc=" + (radio ? "1" : "0") + "\r\n";
    }

    /**
     * Trame valide : 0x7E au début et à la fin, et le XOR des octets compris entre le premier 0x7E
     * et le checksum égal au checksum (l'octet avant le dernier 0x7E), le tout dans le tampon.
     */
    public static boolean isValidFrame(byte[] buffer, int offset, int length) {
        if (offset < 0 || length < 3 || offset + length > buffer.length) {
            return false;
        }
        if (buffer[offset] != 0x7E || buffer[offset + length - 1] != 0x7E) {
            return false;
        }
        byte chk = 0;
        for (int i = offset + 1; i < offset + length - 2; i++) {
            chk ^= buffer[i];
        }
        return chk == buffer[offset + length - 2];
    }

    /**
     * Message d'erreur nommant le statut HTTP reçu.
     */
    public static String getHttpErrorMessage(Context context, int status) {
        return context.getString(R.string.err_http_status, status);
    }
}
