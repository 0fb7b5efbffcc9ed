/*
 * Contract shared by the key store formats: load, read and persist one key.
 */
package com.renriza.integration.pwtool;

import javax.crypto.SecretKey;

interface KeyStore {

    void load();

    SecretKey getKey();

    void store(SecretKey passwordKey);
}
