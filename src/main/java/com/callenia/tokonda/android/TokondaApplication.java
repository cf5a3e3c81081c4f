/*
 * On process start, makes sure a 256-bit AES key exists, stored Base64-encoded in the app-private
 * file "tokonda", and loads it into the static field secret for use elsewhere.
 * ensureApplicationKeyExists checks the file, calls generateSecureKey to write a new key when the
 * file cannot be read or its first line is empty, and then always calls acquireSecretKey to read
 * the key back from disk.
 */
package com.callenia.tokonda.android;

import android.app.Application;
import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class TokondaApplication extends Application {

    public static final String TAG = "Tokonda";
    /**
     * Assigned during onCreate and null if reading or decoding the key file failed, so code using
     * it must handle null.
     */
    public static SecretKey secret;

    @Override
    public void onCreate() {
        super.onCreate();

        ensureApplicationKeyExists();
    }

    /**
     * Any exception here, such as the file not existing on first launch, leaves keyExists false.
     * The finally block runs in every case, so a key is generated when needed and a load is always
     * attempted.
     */
    private void ensureApplicationKeyExists() {
        boolean keyExists = false;

        try {
            BufferedReader br =
                    new BufferedReader(new InputStreamReader(openFileInput("tokonda")));

            String inputString = br.readLine();
            br.close();

            // An empty file (readLine returns null) and an empty first line both count as no key.
            keyExists = ((inputString != null) && (!"".equals(inputString)));
        } catch (Exception e) {
        } finally {
            //create secure key if doesn't exist yet and save it to a file
            if (!keyExists) {
                generateSecureKey();
            }

            // The key is loaded from disk even right after generation, so secret always reflects
            // what was actually written.
            TokondaApplication.secret = acquireSecretKey();
        }
    }

    private void generateSecureKey() {
        try {
            // Use the secure RNG for creating the key.
            final SecureRandom secureRandom = new SecureRandom();

            final KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");

            // We want a 256-bit key.
            keyGenerator.init(256, secureRandom);

            SecretKey key = keyGenerator.generateKey();
            byte[] keyBytes = key.getEncoded();
            FileOutputStream file = openFileOutput("tokonda", Context.MODE_PRIVATE);

            // A 32-byte key encodes to 44 Base64 characters, and DEFAULT appends a line break,
            // which readLine above drops.
            byte[] baseKey = Base64.encode(keyBytes, Base64.DEFAULT);
            file.write(baseKey);
            file.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole file in 1024-byte chunks, Base64-decodes it (the decoder skips the line
     * break) and wraps the bytes as an AES key. It returns null on any failure.
     */
    private SecretKey acquireSecretKey() {

        FileInputStream inputStream = null;
        ByteArrayOutputStream ous = new ByteArrayOutputStream();

        try {
            byte[] buffer = new byte[1024];
            inputStream = openFileInput("tokonda");
            int read = 0;

            while ((read = inputStream.read(buffer)) != -1) {
                ous.write(buffer, 0, read);
            }

            byte[] byteKey = Base64.decode(new String(ous.toByteArray()), Base64.DEFAULT);

            // The key length is whatever was decoded, which is 32 bytes for a file written by
            // generateSecureKey.
            return new SecretKeySpec(byteKey, 0, byteKey.length, "AES");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (ous != null)
                    ous.close();

                if (inputStream != null)
                    inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
