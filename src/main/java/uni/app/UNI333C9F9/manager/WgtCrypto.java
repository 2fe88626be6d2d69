/*
 * Encrypts and decrypts wgt packages with AES/CBC/PKCS5Padding. The key is the SHA-256 digest of
 * the password's UTF-8 bytes, and the format is a 16-byte random IV followed by the ciphertext.
 * Byte-array methods handle whole payloads, one stream method copies the decrypted data to an
 * output, and openDecryptedStream decrypts lazily as the caller reads. The optional
 * ProgressCallback counts raw encrypted bytes, IV included, not plaintext. sha256 produces a
 * lowercase hex digest of a file.
 */
package uni.app.UNI333C9F9.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class WgtCrypto {
    private static final int IV_LEN = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private WgtCrypto() {
    }

    public static String password() {
        return "WGT_PASSWORD_PLACEHOLDER";
    }

    /**
     * The 32-byte digest gives an AES-256 key; a null password throws NullPointerException here.
     */
    public static byte[] deriveKey(String password) throws Exception {
        byte[] input = password.getBytes(StandardCharsets.UTF_8);
        return MessageDigest.getInstance("SHA-256").digest(input);
    }

    public static byte[] encrypt(byte[] plain, String password) throws Exception {
        byte[] key = deriveKey(password);
        byte[] iv = new byte[IV_LEN];
        // A fresh IV on every call means the same input encrypts differently each time; the
        // decrypt methods read the IV back from the first 16 bytes.
        RANDOM.nextBytes(iv);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] cipherText = cipher.doFinal(plain);

        // The output is the IV followed by the ciphertext; for example, 100 plain bytes pad to
        // 112, giving 128 bytes.
        byte[] out = new byte[IV_LEN + cipherText.length];
        System.arraycopy(iv, 0, out, 0, IV_LEN);
        System.arraycopy(cipherText, 0, out, IV_LEN, cipherText.length);
        return out;
    }

    public static byte[] decrypt(byte[] encrypted, String password) throws Exception {
        // Only the IV length is checked here; a wrong password or altered bytes typically surface
        // as an exception from doFinal.
        if (encrypted.length < IV_LEN) {
            throw new IOException("加密包格式错误");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(
                Cipher.DECRYPT_MODE,
                new SecretKeySpec(deriveKey(password), "AES"),
                new IvParameterSpec(Arrays.copyOfRange(encrypted, 0, IV_LEN))
        );
        return cipher.doFinal(encrypted, IV_LEN, encrypted.length - IV_LEN);
    }

    public static void decrypt(InputStream in, OutputStream out, String password) throws Exception {
        decrypt(in, out, password, null);
    }

    public static void decrypt(InputStream in, OutputStream out, String password,
                               ProgressCallback progressCallback) throws Exception {
        byte[] key = deriveKey(password);
        byte[] iv = new byte[IV_LEN];
        int offset = 0;
        // Loops because read may return fewer bytes than asked for; a stream that ends before 16
        // bytes throws IOException.
        while (offset < iv.length) {
            int read = in.read(iv, offset, iv.length - offset);
            if (read <= 0) {
                throw new IOException("加密包格式错误");
            }
            offset += read;
            if (progressCallback != null) {
                progressCallback.onBytesRead(read);
            }
        }

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] buffer = new byte[64 * 1024];
        int read;
        // update returns null or a short array until a full block is available; doFinal flushes
        // the last block and checks the padding. Neither stream is closed here, so the caller owns
        // both.
        while ((read = in.read(buffer)) > 0) {
            if (progressCallback != null) {
                progressCallback.onBytesRead(read);
            }
            byte[] plain = cipher.update(buffer, 0, read);
            if (plain != null) {
                out.write(plain);
            }
        }
        byte[] finalBlock = cipher.doFinal();
        if (finalBlock.length > 0) {
            out.write(finalBlock);
        }
    }

    /**
     * Only the IV is read before returning; decryption and padding errors appear later while the
     * caller reads. Progress is counted as CipherInputStream pulls from the wrapped stream, and
     * closing the returned stream closes in.
     */
    public static InputStream openDecryptedStream(InputStream in, String password,
                                                  ProgressCallback progressCallback) throws Exception {
        byte[] key = deriveKey(password);
        byte[] iv = new byte[IV_LEN];
        int offset = 0;
        while (offset < iv.length) {
            int read = in.read(iv, offset, iv.length - offset);
            if (read <= 0) {
                throw new IOException("加密包格式错误");
            }
            offset += read;
            if (progressCallback != null) {
                progressCallback.onBytesRead(read);
            }
        }

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return new CipherInputStream(new CountingInputStream(in, progressCallback), cipher);
    }

    public interface ProgressCallback {
        void onBytesRead(long bytes);
    }

    /**
     * Counts bytes pulled from the underlying encrypted stream, not decrypted output.
     */
    private static final class CountingInputStream extends FilterInputStream {
        private final ProgressCallback progressCallback;

        CountingInputStream(InputStream in, ProgressCallback progressCallback) {
            super(in);
            this.progressCallback = progressCallback;
        }

        @Override
        public int read() throws IOException {
            int value = super.read();
            if (value >= 0 && progressCallback != null) {
                progressCallback.onBytesRead(1);
            }
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int read = super.read(buffer, offset, length);
            if (read > 0 && progressCallback != null) {
                progressCallback.onBytesRead(read);
            }
            return read;
        }
    }

    /**
     * A null path, a missing file or a directory throws IOException before any hashing.
     */
    public static String sha256(File file) throws Exception {
        if (file == null || !file.isFile()) {
            throw new IOException("文件不存在");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        }
        byte[] bytes = digest.digest();
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Masking with 0xff stops sign extension, so byte -1 becomes "ff"; 32 bytes give 64
            // lowercase hex characters.
            sb.append(String.format("%02x", value & 0xff));
        }
        return sb.toString();
    }
}
