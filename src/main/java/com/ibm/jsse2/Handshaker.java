/*
 * Runs the shared part of an SSL/TLS handshake for both the client and the server role, and leaves
 * message building, message parsing and wrap/unwrap to subclasses. processInput splits incoming
 * bytes into messages that each have a 4-byte header and passes each one to processRecord.
 * startHandshake and sendFinished write through the output buffer to the engine. Once a pre-master
 * secret is known, processPreMasterSecret derives the 48-byte master secret and the key block, and
 * stores the MAC secrets, keys and IVs in fields that the read and write getters turn into cipher
 * objects and then clear. Slow steps can be queued as named AsyncTask entries and polled later.
 * Every derivation step shares the same md5 and sha1 digests, so these steps must not overlap.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.LinkedHashMap;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * Abstract handshake driver; isClient decides which half of the derived key material is used for
 * reading and which for writing.
 */
abstract class Handshaker implements HandshakeEvents
{
    ProtocolVersion version;
    HandshakeParams params;
    final boolean isClient;
    EngineContext engine;
    RecordFilter recordHandler;
    RecordInputBuffer inputBuffer;
    RecordOutputBuffer outputBuffer;
    int state;
    /**
     * Starts at -1 and is only read by isFinished, where a renegotiation also requires it to reach
     * 20.
     */
    int pendingState = -1;
    SessionInfo sessionInfo;
    HandshakeRandom clientRandom;
    HandshakeRandom serverRandom;
    HandshakeHash handshakeHash;
    boolean renegotiating;
    /**
     * Keyed by task name; insertion order decides which waiting task getPendingTask returns first.
     */
    LinkedHashMap pendingTasks;
    /**
     * Scratch digests reused by every master-secret, key-block and export step; each digest() call
     * resets them for the next use.
     */
    private MessageDigest md5;
    private MessageDigest sha1;
    CipherSuiteList suiteFilter;
    CipherSuite cipherSuite;
    CipherSuite.SuiteExtension suiteParams;
    boolean alerted;
    boolean handshaking;
    boolean needMoreInput;
    /**
     * The six key-material fields are filled by deriveKeyBlock and set to null by the getter that
     * consumes them, so each getter works once per derivation.
     */
    private byte[] clientWriteKey;
    private byte[] serverWriteKey;
    private byte[] clientWriteIv;
    private byte[] serverWriteIv;
    private byte[] clientMacSecret;
    private byte[] serverMacSecret;
    static final Debug DEBUG;
    
    Handshaker(final EngineContext engine, final SessionInfo sessionInfo, final HandshakeParams params, final boolean allowLegacyRecordVersions, final boolean isClient) {
        this.pendingTasks = new LinkedHashMap();
        this.sessionInfo = sessionInfo;
        this.engine = engine;
        this.isClient = isClient;
        this.handshaking = true;
        // The engine gets a default version before setParams runs; outputBuffer is still null
        // here, which is why setVersion checks for it.
        this.setVersion(HandshakeEvents.DEFAULT_VERSION);
        this.md5 = DigestFactory.newMd5();
        this.sha1 = DigestFactory.newSha();
        // Created before setParams because both record buffers are built around this filter.
        this.recordHandler = new RecordFilter(allowLegacyRecordVersions);
        this.setParams(params);
        // Sends records read by the engine through this handshaker's filter.
        engine.getRecordLayer().reader.setFilter(this.recordHandler);
        // -1 means not started; isStarted and startHandshake test for state >= 0.
        this.state = -1;
    }
    
    /**
     * Keeps the engine and, once it exists, the outgoing record in step with the chosen protocol
     * version.
     */
    void setVersion(final ProtocolVersion version) {
        this.version = version;
        this.engine.setVersion(version);
        // The constructor sets the version before setParams makes the output buffer.
        if (this.outputBuffer != null) {
            this.outputBuffer.record.setVersion(version);
        }
    }
    
    /**
     * Replaces both record buffers, so any bytes still buffered in the old ones are dropped;
     * version is set directly here and is not passed on to the engine.
     */
    void setParams(final HandshakeParams params) {
        this.params = params;
        this.version = params.protocolVersion;
        final ProtocolVersion helloVersion = params.helloVersion;
        this.outputBuffer = new RecordOutputBuffer(this.version, helloVersion, this.recordHandler, this.engine);
        this.inputBuffer = new RecordInputBuffer(this.recordHandler);
        this.engine.getRecordLayer().reader.setHelloVersion(helloVersion);
    }
    
    void setCipherSuite(final CipherSuite cipherSuite) {
        this.cipherSuite = cipherSuite;
        this.suiteParams = cipherSuite.extension;
    }
    
    /**
     * A suite counts as enabled only if it is in suiteFilter and cipherSuite.isAvailable() also
     * reports it as usable.
     */
    boolean isSuiteEnabled(final CipherSuite cipherSuite) {
        return this.suiteFilter.contains(cipherSuite) && cipherSuite.isAvailable();
    }
    
    boolean isSuiteSupported(final CipherSuite cipherSuite, final ProtocolVersion protocolVersion) {
        return this.isSuiteEnabled(cipherSuite) && cipherSuite.supports(protocolVersion);
    }
    
    void setHandshaking(final boolean handshaking) {
        this.handshaking = handshaking;
    }
    
    /**
     * A client reads with the server's write key and IV and a server with the client's; the used
     * fields are then set to null, so a second call before the next deriveKeyBlock passes null
     * values on.
     */
    CipherKeys getReadKeys() throws NoSuchAlgorithmException {
        CipherKeys keys;
        if (this.isClient) {
            keys = this.cipherSuite.keyDerivation.newCipherKeys(this.version, this.serverWriteKey, this.serverWriteIv, false);
            this.serverWriteKey = null;
            this.serverWriteIv = null;
        }
        else {
            keys = this.cipherSuite.keyDerivation.newCipherKeys(this.version, this.clientWriteKey, this.clientWriteIv, false);
            this.clientWriteKey = null;
            this.clientWriteIv = null;
        }
        return keys;
    }
    
    /**
     * Mirror of getReadKeys: each side writes with its own key and IV, and these are set to null
     * once handed over.
     */
    CipherKeys getWriteKeys() throws NoSuchAlgorithmException {
        CipherKeys keys;
        if (this.isClient) {
            keys = this.cipherSuite.keyDerivation.newCipherKeys(this.version, this.clientWriteKey, this.clientWriteIv, true);
            this.clientWriteKey = null;
            this.clientWriteIv = null;
        }
        else {
            keys = this.cipherSuite.keyDerivation.newCipherKeys(this.version, this.serverWriteKey, this.serverWriteIv, true);
            this.serverWriteKey = null;
            this.serverWriteIv = null;
        }
        return keys;
    }
    
    /**
     * Builds the read MAC state from the peer's MAC secret, then clears that secret so it is used
     * only once.
     */
    CipherState getReadCipher() throws NoSuchAlgorithmException {
        CipherState cipherState;
        if (this.isClient) {
            cipherState = this.cipherSuite.macAlg.newCipherState(this.version, this.serverMacSecret);
            this.serverMacSecret = null;
        }
        else {
            cipherState = this.cipherSuite.macAlg.newCipherState(this.version, this.clientMacSecret);
            this.clientMacSecret = null;
        }
        return cipherState;
    }
    
    CipherState getWriteCipher() throws NoSuchAlgorithmException {
        CipherState cipherState;
        if (this.isClient) {
            cipherState = this.cipherSuite.macAlg.newCipherState(this.version, this.clientMacSecret);
            this.clientMacSecret = null;
        }
        else {
            cipherState = this.cipherSuite.macAlg.newCipherState(this.version, this.serverMacSecret);
            this.serverMacSecret = null;
        }
        return cipherState;
    }
    
    /**
     * Outside renegotiation, reaching state 20 is enough. During renegotiation, pendingState must
     * also be 20, so both values have to reach it.
     */
    boolean isFinished() {
        if (!this.renegotiating) {
            return this.state == 20;
        }
        return this.state == 20 && this.pendingState == 20;
    }
    
    HandshakeHash getHandshakeHash() {
        return this.handshakeHash;
    }
    
    /**
     * Reads as many whole messages as the buffer holds. For each one it marks the 4-byte header
     * (1-byte type, 3-byte length) and then checks that the whole body has arrived.
     */
    void processInput(final RecordSource recordSource) throws IOException {
        this.needMoreInput = false;
        this.inputBuffer.addInput(recordSource);
        while (this.inputBuffer.available() > 0) {
            this.inputBuffer.mark(4);
            final byte type = (byte)this.inputBuffer.readUint8();
            final int length = this.inputBuffer.readUint24();
            // Example: the header declares 100 bytes but only 60 are left, so the buffer goes back
            // to the header mark and the next call reads the whole message again.
            if (this.inputBuffer.available() < length) {
                // incomplete message: wait for more data
                this.inputBuffer.reset();
                this.needMoreInput = true;
                return;
            }
            // For type 0 the buffer is rewound to the header before processRecord runs, and
            // afterwards 4 + length bytes are skipped, covering both header and body.
            if (type == 0) {
                this.inputBuffer.reset();
                this.processRecord(type, length);
                this.inputBuffer.skipMessage(4 + length);
            }
            else {
                // Other types mark only the body for processRecord; finishMessage then moves past
                // it.
                this.inputBuffer.mark(length);
                this.processRecord(type, length);
                this.inputBuffer.finishMessage();
            }
        }
    }
    
    boolean isStarted() {
        return this.state >= 0;
    }
    
    /**
     * Only the first call has any effect. The message that was sent becomes the state, so
     * subclasses can see what was sent last.
     */
    void startHandshake() throws IOException {
        if (this.state >= 0) {
            return;
        }
        final HandshakeMessage handshakeMessage = this.createHandshakeMessage();
        // Debug printing needs both a non-null DEBUG and the option to be switched on.
        if (Handshaker.DEBUG != null && Debug.isOn(decodeText(""))) {
            handshakeMessage.print(System.out);
        }
        handshakeMessage.write(this.outputBuffer);
        this.outputBuffer.flush();
        this.state = handshakeMessage.messageType();
    }
    
    abstract HandshakeMessage createHandshakeMessage() throws SSLException;
    
    abstract void processRecord(final byte type, final int length) throws IOException;
    
    abstract void processControl(final byte description) throws SSLProtocolException, IOException;
    
    /**
     * Flushes the pending handshake output first so that it leaves under the current write cipher.
     */
    void sendFinished(final HandshakeMessage.Finished finished) throws IOException {
        this.outputBuffer.flush();
        // Holding the write lock keeps other records from being written between the one-byte
        // record, the cipher switch and the message that follows.
        synchronized (this.engine.getWriteLock()) {
            // A record of content type 20 carrying the single byte 1 goes out before
            // activateWriteCipher, so only the finished message after it uses the new write
            // cipher.
            final RecordBuffer recordBuffer = new RecordBuffer((byte)20);
            recordBuffer.setVersion(this.version);
            recordBuffer.write(1);
            this.engine.writeRecord(recordBuffer);
            this.engine.activateWriteCipher();
            if (Handshaker.DEBUG != null && Debug.isOn(decodeText(""))) {
                finished.print(System.out);
            }
            finished.write(this.outputBuffer);
            this.outputBuffer.flush();
        }
    }
    
    /**
     * clientRandom, serverRandom and cipherSuite must be set first. The master secret is given to
     * the handshake hash before the key block is derived from it.
     */
    void processPreMasterSecret(final byte[] preMasterSecret) {
        final byte[] masterSecret = this.computeMasterSecret(preMasterSecret);
        this.handshakeHash.setMasterSecret(masterSecret);
        this.deriveKeyBlock(masterSecret);
    }
    
    private byte[] computeMasterSecret(final byte[] preMasterSecret) {
        // Always 48 bytes: the PRF fills the whole array, and the other branch writes three
        // 16-byte MD5 outputs at offsets 0, 16 and 32.
        final byte[] masterSecret = new byte[48];
        if (Handshaker.DEBUG != null && Debug.isOn(decodeText(""))) {
            try {
                final HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                System.out.println(decodeText(""));
                System.out.println(decodeText(""));
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                hexDumpEncoder.encodeBuffer(preMasterSecret, byteArrayOutputStream);
                System.out.println(byteArrayOutputStream.toString(decodeText("")));
            }
            catch (IOException ex) {}
        }
        // The PRF is used from TLS 1.0 upward, and also for two suites matched by name; all other
        // cases take the SSLv3 hash construction.
        if (this.version.value >= ProtocolVersion.TLS10.value || this.cipherSuite.toString().equals(decodeText("")) || this.cipherSuite.toString().equals(decodeText(""))) {
            this.prfWithLabel(preMasterSecret, PrfFunctions.MASTER_SECRET_LABEL, masterSecret);
        }
        else {
            // SSLv3 derivation: MD5(secret + SHA("A"/"BB"/"CCC" + secret + randoms))
            for (int i = 0; i < 3; ++i) {
                // The pad is the letter 'A' plus the round number, repeated round + 1 times, so
                // round 2 feeds "CCC".
                final byte pad = (byte)(65 + i);
                for (int j = 0; j <= i; ++j) {
                    this.sha1.update(pad);
                }
                this.sha1.update(preMasterSecret);
                this.sha1.update(this.clientRandom.bytes);
                this.sha1.update(this.serverRandom.bytes);
                this.md5.update(preMasterSecret);
                // digest() also resets sha1, so the next round starts from an empty SHA state.
                this.md5.update(this.sha1.digest());
                System.arraycopy(this.md5.digest(), 0, masterSecret, i * 16, 16);
            }
        }
        return masterSecret;
    }
    
    /**
     * Feeds the client random before the server random; this order is used for the master secret
     * and for the export keys and IVs.
     */
    private void prfWithLabel(final byte[] secret, final byte[] label, final byte[] output) {
        PrfFunctions.prf(this.md5, this.sha1, secret, label, this.clientRandom.bytes, this.serverRandom.bytes, output);
    }
    
    /**
     * Same PRF with the server random first; deriveKeyBlock uses this order for key expansion.
     */
    private void prfWithLabelReversed(final byte[] secret, final byte[] label, final byte[] output) {
        PrfFunctions.prf(this.md5, this.sha1, secret, label, this.serverRandom.bytes, this.clientRandom.bytes, output);
    }
    
    void deriveKeyBlock(final byte[] masterSecret) {
        final int macSize = this.cipherSuite.macAlg.size;
        final boolean exportable = this.cipherSuite.exportable;
        final CipherSuite.KeyDerivation keyDerivation = this.cipherSuite.keyDerivation;
        final int keySize = keyDerivation.keySize;
        final int ivSize = keyDerivation.ivSize;
        // Non-export example with MAC 20, key 16 and IV 16: 2 * (20 + 16 + 16) = 104 bytes. Export
        // suites leave the IVs out of the block.
        final int blockLength = 2 * (macSize + keySize + (exportable ? 0 : ivSize));
        final byte[] keyBlock = new byte[blockLength];
        if (this.version.value >= ProtocolVersion.TLS10.value || this.cipherSuite.toString().equals(decodeText("")) || this.cipherSuite.toString().equals(decodeText(""))) {
            this.prfWithLabelReversed(masterSecret, PrfFunctions.KEY_EXPANSION_LABEL, keyBlock);
        }
        else {
            // SSLv3 key block, generated 16 bytes per round
            for (int round = 0, remaining = blockLength; remaining > 0; remaining -= 16, ++round) {
                final byte pad = (byte)(65 + round);
                for (int i = 0; i <= round; ++i) {
                    this.sha1.update(pad);
                }
                this.sha1.update(masterSecret);
                // The SSLv3 key block takes the server random first, the reverse of the
                // master-secret order.
                this.sha1.update(this.serverRandom.bytes);
                this.sha1.update(this.clientRandom.bytes);
                this.md5.update(masterSecret);
                this.md5.update(this.sha1.digest());
                System.arraycopy(this.md5.digest(), 0, keyBlock, round * 16, Math.min(remaining, 16));
            }
        }
        // Layout from the 104-byte example: client MAC 0-19, server MAC 20-39, client key 40-55,
        // server key 56-71, client IV 72-87, server IV 88-103.
        this.clientMacSecret = new byte[macSize];
        this.serverMacSecret = new byte[macSize];
        System.arraycopy(keyBlock, 0, this.clientMacSecret, 0, macSize);
        System.arraycopy(keyBlock, macSize, this.serverMacSecret, 0, macSize);
        this.clientWriteKey = new byte[keySize];
        this.serverWriteKey = new byte[keySize];
        System.arraycopy(keyBlock, 2 * macSize, this.clientWriteKey, 0, keySize);
        System.arraycopy(keyBlock, 2 * macSize + keySize, this.serverWriteKey, 0, keySize);
        if (ivSize != 0) {
            this.clientWriteIv = new byte[ivSize];
            this.serverWriteIv = new byte[ivSize];
            // Export suites allocate the IV arrays here but fill them further down, because their
            // block holds no IV bytes.
            if (!exportable) {
                System.arraycopy(keyBlock, 2 * (macSize + keySize), this.clientWriteIv, 0, ivSize);
                System.arraycopy(keyBlock, 2 * (macSize + keySize) + ivSize, this.serverWriteIv, 0, ivSize);
            }
        }
        else {
            this.clientWriteIv = null;
            this.serverWriteIv = null;
        }
        if (exportable) {
            // export suites expand the short keys and compute the IVs separately
            final int expandedKeySize = keyDerivation.expandedKeySize;
            if (this.version.value >= ProtocolVersion.TLS10.value || this.cipherSuite.toString().equals(decodeText("")) || this.cipherSuite.toString().equals(decodeText(""))) {
                final byte[] clientWriteKey = new byte[expandedKeySize];
                // The TLS export key uses the short key as the PRF secret, with the client random
                // first for both sides.
                this.prfWithLabel(this.clientWriteKey, PrfFunctions.CLIENT_WRITE_KEY_LABEL, clientWriteKey);
                this.clientWriteKey = clientWriteKey;
                final byte[] serverWriteKey = new byte[expandedKeySize];
                this.prfWithLabel(this.serverWriteKey, PrfFunctions.SERVER_WRITE_KEY_LABEL, serverWriteKey);
                this.serverWriteKey = serverWriteKey;
                if (ivSize != 0) {
                    final byte[] ivBlock = new byte[2 * ivSize];
                    // The IV block uses a null secret and yields 2 * ivSize bytes, split into the
                    // client half and then the server half.
                    this.prfWithLabel(null, PrfFunctions.IV_BLOCK_LABEL, ivBlock);
                    System.arraycopy(ivBlock, 0, this.clientWriteIv, 0, ivSize);
                    System.arraycopy(ivBlock, ivSize, this.serverWriteIv, 0, ivSize);
                }
            }
            else {
                // SSLv3 export key: MD5 over the short key and both randoms, cut to
                // expandedKeySize, which must not exceed 16 or the copy throws.
                this.md5.update(this.clientWriteKey);
                this.md5.update(this.clientRandom.bytes);
                this.md5.update(this.serverRandom.bytes);
                this.clientWriteKey = new byte[expandedKeySize];
                System.arraycopy(this.md5.digest(), 0, this.clientWriteKey, 0, expandedKeySize);
                // The server key reverses the order of the randoms so that both sides get
                // different keys.
                this.md5.update(this.serverWriteKey);
                this.md5.update(this.serverRandom.bytes);
                this.md5.update(this.clientRandom.bytes);
                this.serverWriteKey = new byte[expandedKeySize];
                System.arraycopy(this.md5.digest(), 0, this.serverWriteKey, 0, expandedKeySize);
                if (ivSize != 0) {
                    // The IVs are MD5 of the randoms in client-server order and then server-client
                    // order, so ivSize must also stay at or below 16.
                    this.md5.update(this.clientRandom.bytes);
                    this.md5.update(this.serverRandom.bytes);
                    System.arraycopy(this.md5.digest(), 0, this.clientWriteIv, 0, ivSize);
                    this.md5.update(this.serverRandom.bytes);
                    this.md5.update(this.clientRandom.bytes);
                    System.arraycopy(this.md5.digest(), 0, this.serverWriteIv, 0, ivSize);
                }
            }
        }
        // The hex dump of the derived material is written only when debugging is active; an
        // IOException from encoding is ignored.
        if (Handshaker.DEBUG != null && Debug.isOn(decodeText(""))) {
            try {
                final HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                System.out.println(decodeText(""));
                System.out.println(decodeText(""));
                hexDumpEncoder.encodeBuffer(this.clientRandom.bytes, byteArrayOutputStream);
                System.out.println(byteArrayOutputStream.toString(decodeText("")));
                byteArrayOutputStream.reset();
                System.out.println(decodeText(""));
                hexDumpEncoder.encodeBuffer(this.serverRandom.bytes, byteArrayOutputStream);
                System.out.println(byteArrayOutputStream.toString(decodeText("")));
                byteArrayOutputStream.reset();
                System.out.println(decodeText(""));
                hexDumpEncoder.encodeBuffer(masterSecret, byteArrayOutputStream);
                System.out.println(byteArrayOutputStream.toString(decodeText("")));
                byteArrayOutputStream.reset();
                System.out.println(decodeText(""));
                hexDumpEncoder.encodeBuffer(this.clientMacSecret, byteArrayOutputStream);
                System.out.println(byteArrayOutputStream.toString(decodeText("")));
                byteArrayOutputStream.reset();
                System.out.println(decodeText(""));
                hexDumpEncoder.encodeBuffer(this.serverMacSecret, byteArrayOutputStream);
                System.out.println(byteArrayOutputStream.toString(decodeText("")));
                byteArrayOutputStream.reset();
                System.out.println(decodeText(""));
                hexDumpEncoder.encodeBuffer(this.clientWriteKey, byteArrayOutputStream);
                System.out.println(byteArrayOutputStream.toString(decodeText("")));
                byteArrayOutputStream.reset();
                System.out.println(decodeText(""));
                hexDumpEncoder.encodeBuffer(this.serverWriteKey, byteArrayOutputStream);
                System.out.println(byteArrayOutputStream.toString(decodeText("")));
                byteArrayOutputStream.reset();
                // The client IV is null exactly when ivSize is zero, so this test also covers the
                // server IV.
                if (this.clientWriteIv != null) {
                    System.out.println(decodeText(""));
                    hexDumpEncoder.encodeBuffer(this.clientWriteIv, byteArrayOutputStream);
                    System.out.println(byteArrayOutputStream.toString(decodeText("")));
                    byteArrayOutputStream.reset();
                    System.out.println(decodeText(""));
                    hexDumpEncoder.encodeBuffer(this.serverWriteIv, byteArrayOutputStream);
                    System.out.println(byteArrayOutputStream.toString(decodeText("")));
                    byteArrayOutputStream.reset();
                }
                else {
                    System.out.println(decodeText(""));
                }
            }
            catch (IOException ex) {}
        }
    }
    
    /**
     * Always throws: it wraps the given cause in an SSLException carrying the message s.
     */
    static void throwSSLException(final String s, final Throwable initCause) throws SSLException {
        final SSLException ex = new SSLException(s);
        ex.initCause(initCause);
        throw ex;
    }
    
    /**
     * Returns the earliest queued task that still has status 0, or null if there is none.
     */
    Runnable getPendingTask() {
        if (!this.pendingTasks.isEmpty()) {
            for (final AsyncTask asyncTask : (Collection<AsyncTask>) this.pendingTasks.values()) {
                if (asyncTask.getStatus() == 0) {
                    return (Runnable)asyncTask;
                }
            }
        }
        return null;
    }
    
    abstract ProtoSSLEngineResult.Status doWrap() throws IOException;
    
    abstract ProtoSSLEngineResult.Status doUnwrap() throws IOException;
    
    boolean needsMoreInput() {
        return this.needMoreInput;
    }
    
    /**
     * Returns false while the named task is still waiting. It returns true when the task is done,
     * when no task has that name, or when the status is unknown.
     */
    boolean checkTaskState(final String s) throws IOException {
        final AsyncTask asyncTask = (AsyncTask) this.pendingTasks.get(s);
        if (asyncTask != null) {
            switch (asyncTask.getStatus()) {
                case 0: {
                    return false;
                }
                case 1: {
                    return true;
                }
                // Status 2 rethrows the task's own exception. If the task stored none, a new
                // IOException is built from the task name.
                case 2: {
                    IOException ex = asyncTask.getException();
                    if (ex == null) {
                        ex = new IOException(s + decodeText(""));
                    }
                    throw ex;
                }
            }
        }
        return true;
    }
    
    /**
     * Types not listed in the switch give an empty string.
     */
    String getMessageTypeName(final int type) {
        String name = "";
        switch (type) {
            case -1: {
                name = decodeText("");
                break;
            }
            case 2: {
                name = decodeText("");
                break;
            }
            case 3: {
                name = decodeText("");
                break;
            }
            case 11: {
                name = decodeText("");
                break;
            }
            case 12: {
                name = decodeText("");
                break;
            }
            case 16: {
                name = decodeText("");
                break;
            }
            case 14: {
                name = decodeText("");
                break;
            }
            case 15: {
                name = decodeText("");
                break;
            }
            case 20: {
                name = decodeText("");
                break;
            }
            case 18: {
                name = decodeText("");
                break;
            }
            case 19: {
                name = decodeText("");
                break;
            }
        }
        return name;
    }
    
    // XORs every character with a repeating five-value key
    private static String decodeText(final String s) {
        final char[] charArray = s.toCharArray();
        final int length = charArray.length;
        int i = 0;
        while (i < length) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 26;
                    break;
                }
                case 1: {
                    key = 78;
                    break;
                }
                case 2: {
                    key = 105;
                    break;
                }
                case 3: {
                    key = 104;
                    break;
                }
                default: {
                    key = 86;
                    break;
                }
            }
            // Each character is XORed with the same key value, so running the result through this
            // method again gives back the input.
            charArray[i] = (char)(charArray[i] ^ key);
            ++i;
        }
        return new String(charArray);
    }
    
    static {
        // Debug.getInstance may return null, which is why every debug branch checks DEBUG first.
        DEBUG = Debug.getInstance(decodeText(""));
    }
    
    /**
     * Runs deriveKeyBlock on the master secret as a queued task, so key derivation can happen
     * outside wrap/unwrap.
     */
    class DeferredKeyTask extends AsyncTask implements Runnable
    {
        private byte[] data;
        static final String label = "";
        
        DeferredKeyTask(final byte[] data) {
            this.data = data;
        }
        
        public void run() {
            // The status-0 check makes a second run do nothing. Status is set to 1 only after
            // derivation succeeds, so a throw leaves the task waiting.
            if (this.status == 0) {
                Handshaker.this.deriveKeyBlock(this.data);
                this.status = 1;
                if (Debug.isOn(decodeLabel(""))) {
                    Debug.log(Debug.out, decodeLabel(""));
                }
            }
        }
        
        // XORs every character with a repeating five-value key
        private static String decodeLabel(final String s) {
            // Uses the same scheme as decodeText but with a different five-value key.
            final char[] charArray = s.toCharArray();
            final int length = charArray.length;
            int i = 0;
            do {
                int key;
                switch (i % 5) {
                    case 0: {
                        key = 98;
                        break;
                    }
                    case 1: {
                        key = 61;
                        break;
                    }
                    case 2: {
                        key = 41;
                        break;
                    }
                    case 3: {
                        key = 73;
                        break;
                    }
                    default: {
                        key = 96;
                        break;
                    }
                }
                charArray[i] = (char)(charArray[i] ^ key);
                ++i;
            } while (i < length);
            return new String(charArray);
        }
    }
}
