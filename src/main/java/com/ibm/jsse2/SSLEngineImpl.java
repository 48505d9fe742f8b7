/*
 * Implements an SSL/TLS engine as a state machine held in one int field. wrap either encrypts
 * caller plaintext into a record or drains queued handshake and alert records from the
 * packetEngine into the caller's buffers. unwrap hands the caller's bytes to unwrapRecords, which
 * reads one record, checks and decrypts it, and acts on its content type. A handshaker is built by
 * initHandshaker for each handshake and dropped when it finishes. fatal records the first failure
 * in handshakeException, which canTransfer then rethrows. Closing moves the engine into a closing
 * state, where wrap and unwrap drain what is queued and then report CLOSED.
 */
package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

import com.ibm.compat.ByteBufferArrayInputStream;
import com.ibm.compat.ByteBufferInputStream;
import com.ibm.jsse2.ProtoSSLEngineResult.Status;

/**
 * Also serves as the EngineContext that handshakers and records call back into, through
 * flushOutbound, fatal, updateOutputKeys and setVersion. Two monitors are in use: many methods
 * synchronize on this, while record MAC, encryption and output run under the separate lock object
 * returned by getLock.
 */
final class SSLEngineImpl extends ProtoSSLEngine implements EngineContext {
	/*
	 * Handshake state values
	 */

	private static final int STATE_INITIAL = 1;
	/**
	 * The numeric order of these states matters: sendAlertRecord treats any state at or above
	 * STATE_CLOSED as closed, and the EOF handler in unwrapRecords treats states at or below
	 * STATE_INITIAL as still handshaking.
	 */
	private static final int STATE_CONNECTED = 2;
	private static final int STATE_HANDSHAKING = 3;
	private static final int STATE_RENEGOTIATING = 4;

	private static final int STATE_HANDSHAKE_FINISHING = 5;

	/**
	 * Entered from closeOutboundInternal and closeInboundInternal when the engine was past
	 * STATE_INITIAL. Unless outboundDone is set, wrap may still encrypt application data here.
	 */
	private static final int STATE_CLOSING_OUTBOUND = 6;

	/**
	 * Entered when a close happens while still in STATE_INITIAL. wrap only drains queued records
	 * here, and unwrap reports CLOSED once the queue is empty.
	 */
	private static final int STATE_CLOSING_INBOUND = 7;

	// state for closed connection
	private static final int STATE_CLOSED = 8;

	/**
	 * Equal to 2^14. encryptAppData stops adding source buffers once the total would pass this
	 * many plaintext bytes, and getApplicationBufferSize reports it.
	 */
	private static final int APPLICATION_BUFFER_SIZE = 16384;
	/**
	 * It is 2048 bytes larger than the application size. It sizes the packetEngine queue and is
	 * what getPacketBufferSize reports.
	 */
	private static final int PACKET_BUFFER_SIZE = 18432;

	/**
	 * Only the three-argument constructor sets it, so it is null otherwise. getPeerAddress
	 * resolves it.
	 */
	private String peerHost;

	/**
	 * Stays 0 unless the three-argument constructor is used.
	 */
	private int peerPort;

	/**
	 * A client authentication mode that doesn't request or require client
	 * authentication.
	 */
	static final byte CLIENT_AUTH_NONE = 0;

	/**
	 * A client authentication mode that requests but does not require client authentication.
	 * setWantClientAuth and setNeedClientAuth both overwrite clientAuthMode, so only one mode
	 * holds at a time.
	 */
	static final byte CLIENT_AUTH_WANT = 1;

	/**
	 * A client authentication mode that requests and requires client
	 * authentication.
	 */
	static final byte CLIENT_AUTH_NEED = 2;

	/**
	 * Holds one of the STATE_ constants. It is read and written both inside and outside
	 * synchronized methods.
	 */
	private int state;

	/**
	 * Set after any alert record has been flushed. It stops closeInbound and closeOutbound from
	 * sending a second close_notify.
	 */
	private boolean alertSent;

	/**
	 * True between a change cipher spec record and the next handshake record. unwrapRecords
	 * rejects application data while it is set.
	 */
	private boolean changeCipherPending;

	/**
	 * Once true, closeInboundInternal does nothing more. isInboundDone reports it.
	 */
	private boolean inboundDone;

	/**
	 * Once true, closeOutboundInternal does nothing more, and the closing-outbound branch of wrap
	 * stops encrypting application data.
	 */
	private boolean outboundDone;

	/**
	 * The first failure, stored by fatal or by readAlert. While it is non-null, canTransfer throws
	 * a wrapped copy, and a later fatal call only closes the engine and rethrows it.
	 */
	private SSLException handshakeException;

	/*
	 * Client authentication mode requested by the server side.
	 */
	private byte clientAuthMode;

	/*
	 * enabled ciphersuites
	 */
	private CipherSuiteList enabledCipherSuites;

	/**
	 * Passed to every new or unstarted handshaker through setHandshaking.
	 */
	private boolean enableSessionCreation = true;

	/* Set when the engine runs the server side of the handshake */
	private boolean serverMode;

	// Supports locking between application threads.
	private Object lock;

	/**
	 * The read-side state that unwrapRecords passes to wouldOverflow and checkMac. It starts at
	 * CipherState.INITIAL and is replaced by updateInputKeys.
	 */
	private CipherState inputMac;

	/**
	 * The write-side state used to add the MAC in flushOutbound and encryptAppData. It starts at
	 * CipherState.INITIAL and is replaced by updateOutputKeys.
	 */
	private CipherState outputMac;

	/**
	 * Used by unwrapRecords to decrypt incoming records. It starts at CipherKeys.INITIAL.
	 */
	private CipherKeys inputCipher;

	/**
	 * Used to encrypt outgoing records in flushOutbound and encryptAppData. It starts at
	 * CipherKeys.INITIAL.
	 */
	private CipherKeys outputCipher;

	/**
	 * The context given to the constructor. It supplies the initial enabled protocols and is
	 * passed to every handshaker.
	 */
	private SessionInfo transport;

	/**
	 * Set when the handshake has finished but records are still queued. A later wrap that finds
	 * the queue empty then reports HS_FINISHED and moves to STATE_CONNECTED. initHandshaker clears
	 * it.
	 */
	private boolean handshakeFinishedPending;

	/**
	 * Returned by getSession. It starts as HandshakeHash.EMPTY, takes the handshaker's hash when a
	 * handshake finishes, and is invalidated by fatal.
	 */
	private HandshakeHash session;

	/**
	 * Null once a handshake has finished, which is why several callers check it for null before
	 * use.
	 */
	private Handshaker handshaker;

	/**
	 * The queue of finished outgoing records written by flushOutbound. wrap drains it into caller
	 * buffers, and whether it is empty decides whether the engine reports HS_NEED_WRAP.
	 */
	private PacketEngine packetEngine;

	/**
	 * Its source field is the RecordSource that both unwrap methods pass to unwrapRecords.
	 */
	private InputRecord inputRecord;

	/**
	 * Its buffer collects plaintext in encryptAppData and carries the version set by setVersion.
	 */
	private OutputRecord outputRecord;

	/**
	 * Replaced as a whole by setEnabledProtocols and copied into each new handshaker.
	 */
	private HandshakeParams enabledProtocols;

	/**
	 * Updated by setVersion and shown in debug output. initHandshaker applies it to the
	 * handshaker's output record when the state is STATE_HANDSHAKING.
	 */
	private ProtocolVersion sslVersion = ProtocolVersion.DEFAULT;

	/**
	 * Constructs an SSL engine without peer information.
	 * 
	 * @param context
	 *            the context the engine is created from
	 */
	SSLEngineImpl(SessionInfo context) {
		// peerHost stays null and peerPort stays 0 with this constructor.
		this.initialize(context);
	}

	/**
	 * Constructs an SSL engine for a named host at a specified port.
	 * 
	 * @param host
	 *            name of the peer host
	 * @param port
	 *            number of the peer port
	 * @param context
	 */
	SSLEngineImpl(SessionInfo context, String host, int port) {
		this.peerHost = host;
		this.peerPort = port;
		this.initialize(context);
	}

	/**
	 * Allowed only in STATE_INITIAL before the handshaker has started. Any other case throws
	 * IllegalArgumentException.
	 */
	public synchronized void setUseClientMode(boolean mode) {
		switch (state) {
		case STATE_INITIAL:
			if (!handshaker.isStarted()) {
				// Rebuilds the handshaker only if the side actually changes. For example,
				// serverMode false with mode true means client mode is unchanged, so the current
				// handshaker is kept.
				if (serverMode != !mode) {
					serverMode = !mode;
					this.initHandshaker();
				}
				return;
			}
			throw new IllegalArgumentException(unscramble(""));
		default:
			if (Debug.isOn(unscramble(""))) {
				Debug.println(Debug.out, unscramble("")
						+ state);
			}
			throw new IllegalArgumentException(unscramble(""));
		}
	}

	/**
	 * Returns true only in STATE_INITIAL. STATE_HANDSHAKING and STATE_RENEGOTIATING both give
	 * false.
	 */
	public boolean isHandshaking() {
		if (state == STATE_INITIAL) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Field order matters here. The cipher states and the packetEngine must exist before the
	 * records are built, and initHandshaker runs last because it reads the suites, protocols,
	 * state and transport set above.
	 */
	private void initialize(final SessionInfo context) {
		this.transport = context;
		this.enabledCipherSuites = CipherSuiteList.getDefault();
		this.enabledProtocols = new HandshakeParams(context.enabledProtocols);

		this.state = STATE_INITIAL;

		this.inputCipher = CipherKeys.INITIAL;
		this.inputMac = CipherState.INITIAL;

		this.outputCipher = CipherKeys.INITIAL;
		this.outputMac = CipherState.INITIAL;

		this.session = HandshakeHash.EMPTY;
		this.lock = new Object();
		this.packetEngine = new PacketEngine(this.getPacketBufferSize());
		this.inputRecord = new InputRecord(this);
		this.outputRecord = new OutputRecord(this);

		// serverMode is still false at this point, so the first handshaker is a ClientHandshaker
		// until setUseClientMode(false) replaces it.
		this.initHandshaker();
	}

	/**
	 * Synchronized so that readers on other threads see the latest state.
	 */
	private synchronized int getState() {
		return this.state;
	}

	/**
	 * Passes only when canTransfer is true and the engine is not closed. canTransfer itself may
	 * throw the recorded handshake failure first.
	 */
	public void assertNotClosed() throws IOException {
		if (canTransfer() && getState() != STATE_CLOSED) {
			return;
		}
		throw new IOException(unscramble(""));
	}

	/**
	 * Left empty: the engine does not react to each record as it is read.
	 */
	public void onRecordRead(RecordSource recordStream) throws IOException {
	}

	public Object getLock() {
		return this.lock;
	}

	private synchronized void setState(int newState) {
		this.state = newState;
	}

	/**
	 * Adds the MAC before encrypting, then appends the record to the packetEngine for wrap to
	 * drain. An empty buffer produces nothing. Holding lock keeps this sequence from interleaving
	 * with encryptAppData, which uses the same keys and the same lock.
	 */
	public void flushOutbound(RecordBuffer buff) throws IOException {
		synchronized (this.lock) {
			if (!buff.isEmpty()) {
				buff.addMac(this.outputMac);
				buff.encrypt(this.outputCipher);
				buff.writeTo(this.packetEngine);
				this.packetEngine.flush();
			}
		}
	}

	/**
	 * Returns false while no handshake has completed in the current round (initial, handshaking or
	 * renegotiating). In every other state it returns true, unless a handshake failure was
	 * recorded; then it throws a new SSLException with that failure as its cause.
	 */
	public boolean canTransfer() throws IOException {
		switch (this.getState()) {
		case STATE_INITIAL:
		case STATE_HANDSHAKING:
		case STATE_RENEGOTIATING:
			return false;
		default:
			if (this.handshakeException == null) {
				return true;
			}
			SSLException exception = new SSLException(unscramble("")
					+ this.handshakeException);
			exception.initCause(this.handshakeException);
			throw exception;
		}
	}

	/**
	 * Reads exactly one record from the caller's source buffers through a stream wrapper. It saves
	 * each buffer's starting position so it can rewind on underflow or overflow. The input count
	 * it reports is how far each source buffer moved. Both unwrap methods return before calling
	 * this when the state is STATE_CLOSED.
	 */
	private ProtoSSLEngineResult unwrapRecords(RecordSource inputStream, ByteBuffer src[],
			ByteBuffer dest[]) throws IOException {
		Status returnStatus = null;
		int inputBytesUnWrapped = 0;
		int outputBytesUnWrapped = 0;
		InputStream connIn = null;
		int appDataLength = 0;
		int srcLimits[] = null;
		int i = 0;

		// The total room in the destination buffers, checked by wouldOverflow before decrypting.
		// Further down, the same variable is reused to hold dest[0]'s start position.
		for (i = 0; i < dest.length; i++) {
			appDataLength += dest[i].remaining();
		}

		// srcLimits holds the starting positions of the source buffers, not their limits.
		if (src.length == 1) {
			connIn = new ByteBufferInputStream(src[0]);
			srcLimits = new int[] { src[0].position() };
		} else {
			connIn = new ByteBufferArrayInputStream(src);
			srcLimits = new int[src.length];
			for (i = 0; i < src.length; i++) {
				srcLimits[i] = src[i].position();
			}
		}

		if (this.getState() != STATE_CLOSED) {
			try {
				inputStream.setApplicationData(false);
				inputStream.readRecord(connIn, this.packetEngine);
			} catch (SSLHandshakeException handshakeErr) {
				if (!this.packetEngine.isEmpty()) {
					this.closeInboundInternal(false);
					throw handshakeErr;
				} else {
					this.fatal((byte) 10, handshakeErr);
				}
			} catch (SSLException ssle) {
				// A BufferUnderflowException cause means the record is incomplete. Every source
				// buffer is rewound so the caller can append more bytes and call again.
				if (ssle.getCause() != null
						&& ssle.getCause() instanceof BufferUnderflowException) {
					for (i = 0; i < src.length; i++) {
						src[i].position(srcLimits[i]);
					}
					return new ProtoSSLEngineResult(Status.BUFFER_UNDERFLOW, 0, 0);
				} else {
					this.fatal((byte) 10, ssle);
				}
			} catch (EOFException eof) {
				// Only STATE_INITIAL counts as handshaking here, so an EOF there becomes an
				// SSLHandshakeException and anywhere else an SSLProtocolException.
				boolean handshaking = (this.getState() <= STATE_INITIAL);
				SSLException ssle;
				if (handshaking) {
					ssle = new SSLHandshakeException(unscramble(""));
				} else {
					ssle = new SSLProtocolException(unscramble(""));
				}
				throw ssle;
			}

			// Checked before decryption so that nothing is consumed. The source buffers are
			// rewound, and the IOException with a BufferOverflowException cause becomes
			// BUFFER_OVERFLOW in unwrap, so the caller can enlarge its destination and retry with
			// the same input.
			if (inputStream.wouldOverflow(appDataLength, this.inputMac)) {
				for (i = 0; i < src.length; i++) {
					src[i].position(srcLimits[i]);
				}
				IOException ex = new IOException();
				ex.initCause(new BufferOverflowException());
				throw ex;
			}

			// Decrypts and then verifies the MAC. A padding failure is fatal. A bad MAC is fatal
			// with one alert code for handshake records (type 22) and another for all other
			// records.
			try {
				inputStream.decrypt(this.inputCipher);
			} catch (BadPaddingException bme) {
				this.fatal((byte) 20, unscramble(""), bme);
			}
			if (!inputStream.checkMac(this.inputMac)) {
				if (inputStream.contentType() == 22) {
					this.fatal((byte) 40, unscramble(""));
				} else {
					this.fatal((byte) 20, unscramble(""));
				}
			}

			// The dispatch runs under this monitor because it changes state, the handshaker and
			// the session.
			synchronized (this) {
				switch (inputStream.contentType()) {
				case 20:
					// Precedence is (not initial and not handshaking) or length not 1 or byte not
					// 1. Any one of these is fatal, so a valid change cipher spec is a single byte
					// 1 arriving during the initial handshake or a handshake.
					if ((this.state != STATE_INITIAL)
							&& (this.state != STATE_HANDSHAKING)
							|| inputStream.available() != 1
							|| inputStream.read() != 1) {
						this.fatal((byte) 10,
								unscramble("")
										+ this.state);
					}
					// Records after this one are decrypted and verified with the handshaker's new
					// read keys. HS_NEED_UNWRAP is returned because more handshake input is
					// expected.
					this.updateInputKeys();
					this.changeCipherPending = true;
					// a change cipherSpec has been encountered; return with
					// handshake need unwrap status
					returnStatus = Status.HS_NEED_UNWRAP;
					break;

				case 21:
					if (Debug.isOn(unscramble(""))) {
						Debug.println(Debug.out,
								unscramble(""));
					}
					// readAlert decides the status. It may close the engine or throw.
					returnStatus = this.readAlert(inputStream);
					break;

				case 22:
					// A handshake record arriving in STATE_RENEGOTIATING gets a fresh handshaker
					// and moves the engine to STATE_HANDSHAKING before it is processed.
					if (this.state == STATE_RENEGOTIATING) {
						this.state = STATE_HANDSHAKING;
						this.initHandshaker();
					}
					// A handshake record ends the window in which application data is refused
					// after a change cipher spec.
					this.changeCipherPending = false;
					try {
						this.handshaker.processInput(inputStream);
					} catch (IOException e) {
						throw e;
					}
					// If the handshaker reports HS_FINISHED while records are still queued, the
					// status becomes HS_NEED_WRAP and the pending flag is set. wrap then completes
					// the switch to STATE_CONNECTED once the queue is empty.
					returnStatus = this.handshaker.doUnwrap();
					if (returnStatus == Status.HS_FINISHED
							&& !this.packetEngine.isEmpty()) {
						/*
						 * There are still wrapped handshake packets for the
						 * peer: return NEED_WRAP until they go out. The state
						 * is set to connected once they all have been sent.
						 */
						this.handshakeFinishedPending = true;
						returnStatus = Status.HS_NEED_WRAP;
					}
					// Finishing here keeps the handshake hash as the session, drops the handshaker
					// and connects.
					if (returnStatus == Status.HS_FINISHED) {
						this.session = this.handshaker.getHandshakeHash();
						this.handshaker = null;
						this.state = STATE_CONNECTED;
					}

					break;

				case 23:
					// Application data in STATE_CONNECTED moves the engine to STATE_RENEGOTIATING.
					// It is accepted in the handshaking, renegotiating and closing states, and any
					// other state is a protocol error.
					if (this.state == STATE_CONNECTED) {
						this.state = STATE_RENEGOTIATING;
					} else if (this.state != STATE_RENEGOTIATING
							&& this.state != STATE_HANDSHAKING
							&& this.state != STATE_CLOSING_OUTBOUND
							&& this.state != STATE_CLOSING_INBOUND) {
						throw new SSLProtocolException(
								unscramble("") + this.state);
					}
					if (this.changeCipherPending) {
						throw new SSLProtocolException(
								unscramble(""));
					}

					inputStream.setApplicationData(true);
					// remLen is the number of payload bytes left in the record, all of which must
					// be delivered in this call.
					int remLen = inputStream.available();
					if (dest.length == 1) {
						// Check to see if output data region is large enough
						if (dest[0].remaining() < remLen) {
							src[0].position(srcLimits[0]);
							IOException ex = new IOException();

							ex.initCause(new BufferOverflowException());
							throw ex;
						}

						appDataLength = dest[0].position();
						// For a heap buffer, bytes go straight into the backing array at position
						// plus arrayOffset, which does not move the buffer position. For a direct
						// buffer, they are copied through a temporary array with put.
						if (!dest[0].isDirect()) {
							inputStream.read(dest[0].array(),
									appDataLength + dest[0].arrayOffset(),
									remLen);
						} else {
							byte[] temp = new byte[inputStream.available()];
							inputStream.read(temp, 0, temp.length);
							dest[0].put(temp, 0, temp.length);
						}

						// update output data region buffer pointers
						dest[0].limit(appDataLength + remLen);
						dest[0].position(appDataLength);
						returnStatus = Status.OK;
						outputBytesUnWrapped = remLen;
					} else // Multiple output buffers
					{
						// Across several destination buffers, the combined remaining space must
						// hold the whole payload, or every source buffer is rewound and an
						// overflow is reported.
						int totalOutputLen = 0;
						boolean putDirectBuffers = false;
						for (i = 0; i < dest.length; i++) {
							totalOutputLen += dest[i].remaining();
						}
						if (totalOutputLen < remLen) {
							for (i = 0; i < src.length; i++) {
								src[i].position(srcLimits[i]);
							}
							IOException ex = new IOException();

							ex.initCause(new BufferOverflowException());
							throw ex;
						}
						// If any destination buffer is direct, the temporary-array path below is
						// used for all of them.
						for (i = 0; i < dest.length; i++) {
							putDirectBuffers = dest[i].isDirect();
							if (putDirectBuffers) {
								break;
							}
						}

						int dstLimits[] = new int[dest.length];
						for (i = 0; i < dest.length; i++) {
							dstLimits[i] = dest[i].position();
						}
						int toCopy = remLen;
						if (!putDirectBuffers) {
							// Each heap buffer gets the smaller of its remaining space and what is
							// left to copy, and is then framed as start to start plus copied.
							// Buffers after the data runs out get limit equal to position and show
							// nothing. For example, with 300 bytes and two buffers of 200 each,
							// the first gets 200 and the second 100.
							for (i = 0; i < dest.length; i++) {
								dstLimits[i] = dest[i].position();
								int lengthBuffer = dest[i].remaining();
								if (lengthBuffer > toCopy) {
									lengthBuffer = toCopy;
								}
								if (toCopy > 0) {
									inputStream.read(dest[i].array(), dstLimits[i]
											+ dest[i].arrayOffset(),
											lengthBuffer);
									dest[i].limit(dstLimits[i] + lengthBuffer);
									dest[i].position(dstLimits[i]);
									toCopy -= lengthBuffer;
								} else {
									dest[i].limit(dest[i].position());
								}
							}
						} else {
							// Copy dataArray to each of destination buffers
							byte[] tempArray = new byte[inputStream.available()];
							inputStream.read(tempArray, 0, tempArray.length);
							int tempLimit = 0;
							for (i = 0; i < dest.length; i++) {
								int destRemLen = dest[i].remaining();
								dstLimits[i] = dest[i].position();
								if (tempArray.length - tempLimit < destRemLen) {
									destRemLen = tempArray.length - tempLimit;
								}
								dest[i].put(tempArray, tempLimit, destRemLen);
								tempLimit += destRemLen;
								dest[i].limit(dest[i].position());
								dest[i].position(dstLimits[i]);
							}
						}
						returnStatus = Status.OK;
						outputBytesUnWrapped = remLen;
					}
					break;

				default:
					break;

				}

			}
		}

		// The consumed input is the sum of how far each source buffer advanced since this method
		// began.
		for (i = 0; i < src.length; i++) {
			inputBytesUnWrapped = inputBytesUnWrapped + (src[i].position() - srcLimits[i]);

		}
		return new ProtoSSLEngineResult(returnStatus,
				inputBytesUnWrapped, outputBytesUnWrapped);
	}

	public InputRecord getInputRecord() {
		return this.inputRecord;
	}

	/**
	 * Picks a server or client handshaker from serverMode and copies the current suites,
	 * protocols, client auth mode and session-creation flag. renegotiating is set true on every
	 * handshaker built here, including the first one.
	 */
	private void initHandshaker() {
		if (this.serverMode) {
			this.handshaker = new ServerHandshaker(this, this.transport,
					this.enabledProtocols, this.clientAuthMode);
		} else {
			this.handshaker = new ClientHandshaker(this, this.transport,
					this.enabledProtocols);
		}
		this.handshaker.renegotiating = true;
		this.handshaker.suiteFilter = this.enabledCipherSuites;
		this.handshaker.setHandshaking(this.enableSessionCreation);
		// During a handshake started from an established connection, the new handshaker's output
		// record keeps the version already in use.
		if (this.state == STATE_HANDSHAKING) {
			this.handshaker.outputBuffer.record.setVersion(this.sslVersion);
		}
		this.handshakeFinishedPending = false;
	}

	/**
	 * Calling this starts the handshake, or continues one which has been
	 * suspended.
	 */
	private synchronized void resumeHandshake() throws IOException {
		// STATE_INITIAL proceeds and STATE_HANDSHAKING returns at once. STATE_RENEGOTIATING first
		// gets a fresh handshaker, and every other state throws SocketException.
		switch (this.state) {
		case STATE_INITIAL:
			break;
		case STATE_HANDSHAKING:
			return;
		case STATE_RENEGOTIATING:
			this.initHandshaker();
			break;
		default:
			throw new SocketException(unscramble(""));
		}

		// A client handshaker is always started. A server one is started, and its input buffer
		// prepared, only outside STATE_INITIAL.
		if (!this.handshaker.isStarted()) {
			if (this.handshaker instanceof ClientHandshaker) {
				this.handshaker.startHandshake();
			} else {
				// The server side only starts on its own outside the
				// initial state.
				if (this.state != STATE_INITIAL) {
					this.handshaker.startHandshake();
					this.handshaker.inputBuffer.prepare();
				}
			}
		}
	}

	public void sendAlert(byte description) throws IOException {
		// Level 1 is the warning level. fatal uses level 2.
		this.sendAlertRecord((byte) 1, description);
	}

	public synchronized void fatal(byte description, String reason)
			throws SSLException {
		this.fatal(description, reason, null);
	}

	public synchronized void fatal(byte description, Throwable cause)
			throws SSLException {
		this.fatal(description, null, cause);
	}

	/**
	 * This method is called internally when either a peer generates an alert or
	 * we encounter a locally detected error.
	 */
	public synchronized void fatal(byte description, String reason,
			Throwable cause) throws SSLException {

		// Discard the current session.
		this.session.invalidate();
		// On the first failure, inbound is closed without a close_notify, a level-2 alert is sent,
		// and the exception is kept: an SSLException cause is reused as is, anything else becomes
		// an exception built by AlertUtil. If sending the alert fails and nothing is queued, the
		// engine is closed. On any later failure the engine is closed. This method never returns
		// normally.
		if (this.handshakeException == null) {
			this.closeInboundInternal(false);
			try {
				this.sendAlertRecord((byte) 2, description);
			} catch (IOException eio) {
				if (this.packetEngine.isEmpty()) {
					this.closeEngine();
				}
			}
			// Throw an exception of the same type as received or generated
			// locally, if possible.
			if (cause instanceof SSLException) {
				this.handshakeException = (SSLException) cause;
			} else {
				this.handshakeException = AlertUtil.createException(description, cause, reason);
			}
		} else {
			this.closeEngine();
		}

		throw this.handshakeException;

	}

	/**
	 * The two internal close calls set closing states and the done flags without sending
	 * close_notify. The final assignment then overrides their state with STATE_CLOSED.
	 */
	void closeEngine() {
		if (Debug.isOn(unscramble(""))) {
			Debug.println(Debug.out,
					unscramble(""));
		}
		this.closeInboundInternal(false);
		this.closeOutboundInternal(false);
		this.state = STATE_CLOSED;
	}

	/**
	 * Does nothing once the engine is closed. Otherwise it builds a content-type 21 record holding
	 * the level and description bytes and sends it through flushOutbound, so it is MACed and
	 * encrypted with the current write keys and queued for wrap. alertSent is set only after that
	 * succeeds.
	 */
	private void sendAlertRecord(byte level, byte description) throws IOException {
		if (this.state >= STATE_CLOSED) {
			return;
		}
		RecordBuffer rB = new RecordBuffer((byte) 21);
		boolean debug = Debug.isOn(unscramble(""));

		if (debug) {
			Debug.println(Debug.out, currentThreadName()
					+ unscramble("") + this.sslVersion + unscramble(""));
			if (level == 2) {
				Debug.print(Debug.out, unscramble(""));
			} else if (level == 1) {
				Debug.print(Debug.out, unscramble(""));
			} else {
				Debug.print(Debug.out, unscramble("") + (0xff & level) + unscramble(""));
			}
			Debug.println(Debug.out, unscramble("") + AlertUtil.describe(description));
		}

		rB.write(level);
		rB.write(description);
		try {
			this.flushOutbound(rB);
		} catch (IOException e) {
			if (debug) {
				Debug.println(Debug.out, unscramble("") + e);
			}
			throw e;
		}

		this.alertSent = true;

	}

	/**
	 * Called from unwrapRecords on a change cipher spec, and allowed only in STATE_INITIAL or
	 * STATE_HANDSHAKING. A missing algorithm becomes an SSLException with the original as its
	 * cause.
	 */
	private void updateInputKeys() throws SSLException {
		if ((this.state != STATE_INITIAL) && (this.state != STATE_HANDSHAKING)) {
			throw new SSLProtocolException(
					unscramble(""));
		}
		try {
			this.inputCipher = this.handshaker.getReadKeys();
			this.inputMac = this.handshaker.getReadCipher();
		} catch (NoSuchAlgorithmException e) {
			throw (SSLException) new SSLException(unscramble(""))
					.initCause(e);
		}
	}

	/**
	 * Public so that code holding this engine as an EngineContext can switch the write keys. It
	 * follows the same state rule as updateInputKeys.
	 */
	public void updateOutputKeys() throws SSLException {
		if ((this.state != STATE_INITIAL) && (this.state != STATE_HANDSHAKING)) {
			throw new SSLProtocolException(
					unscramble(""));
		}
		try {
			this.outputCipher = this.handshaker.getWriteKeys();
			this.outputMac = this.handshaker.getWriteCipher();
		} catch (NoSuchAlgorithmException e) {
			throw (SSLException) new SSLException(unscramble(""))
					.initCause(e);
		}
	}

	/**
	 * Also updates the application output record, so later data records carry the new version.
	 */
	public synchronized void setVersion(ProtocolVersion protocolVersion) {
		this.sslVersion = protocolVersion;
		this.outputRecord.buffer.setVersion(protocolVersion);
	}

	public SSLSession getSession() {
		synchronized (this) {
			// Returns HandshakeHash.EMPTY until the first handshake finishes.
			return this.session;
		}
	}

	public synchronized void setNeedClientAuth(boolean need) {
		// Passing false sets CLIENT_AUTH_NONE even if want mode was set. The value reaches only a
		// server handshaker that has not started; otherwise it takes effect at the next
		// initHandshaker.
		this.clientAuthMode = need ? CLIENT_AUTH_NEED : CLIENT_AUTH_NONE;
		if ((this.handshaker != null) && (this.handshaker instanceof ServerHandshaker)
				&& (!this.handshaker.isStarted())) {
			((ServerHandshaker) this.handshaker).setClientAuth(this.clientAuthMode);
		}
	}

	public synchronized boolean getNeedClientAuth() {
		return (this.clientAuthMode == CLIENT_AUTH_NEED);
	}

	public synchronized void setWantClientAuth(boolean want) {
		// Passing false clears need mode as well. The update rule is the same as in
		// setNeedClientAuth.
		this.clientAuthMode = want ? CLIENT_AUTH_WANT : CLIENT_AUTH_NONE;
		if ((this.handshaker != null) && (this.handshaker instanceof ServerHandshaker)
				&& (!this.handshaker.isStarted())) {
			((ServerHandshaker) this.handshaker).setClientAuth(this.clientAuthMode);
		}
	}

	public synchronized boolean getWantClientAuth() {
		return (this.clientAuthMode == CLIENT_AUTH_WANT);
	}

	public synchronized boolean getUseClientMode() {
		return !this.serverMode;
	}

	public String[] getSupportedCipherSuites() {
		// The suite list is loaded before the supported set is read.
		CipherSuiteList.ensureLoaded();
		return CipherSuiteList.getSupported().toStringArray();
	}

	public synchronized void setEnabledCipherSuites(String suites[]) {
		// A handshaker that has already started keeps its old suite filter until initHandshaker
		// builds the next one.
		this.enabledCipherSuites = new CipherSuiteList(suites);
		if (this.handshaker != null) {
			if (!this.handshaker.isStarted()) {
				this.handshaker.suiteFilter = this.enabledCipherSuites;
			}
		}
	}

	public synchronized String[] getEnabledCipherSuites() {
		return this.enabledCipherSuites.toStringArray();
	}

	public String[] getSupportedProtocols() {
		return HandshakeParams.getSupported().toStringArray();
	}

	public synchronized void setEnabledProtocols(String[] protocols) {
		// As with cipher suites, only an unstarted handshaker picks up the new protocols.
		this.enabledProtocols = new HandshakeParams(protocols);
		if (this.handshaker != null) {
			if (!this.handshaker.isStarted()) {
				this.handshaker.setParams(this.enabledProtocols);
			}
		}
	}

	public synchronized String[] getEnabledProtocols() {
		return this.enabledProtocols.toStringArray();
	}

	private static String currentThreadName() {
		return Thread.currentThread().getName();
	}

	/**
	 * From STATE_CONNECTED or STATE_RENEGOTIATING this moves to STATE_HANDSHAKING with a fresh
	 * handshaker. The closing and closed states throw. STATE_INITIAL and STATE_HANDSHAKING are
	 * left as they are, and the next wrap starts the handshake. The method is not synchronized.
	 */
	public void beginHandshake() {
		switch (this.state) {

		case STATE_CONNECTED:
		case STATE_RENEGOTIATING:
			this.state = STATE_HANDSHAKING;
			this.initHandshaker();
			break;

		case STATE_CLOSING_OUTBOUND:
		case STATE_CLOSING_INBOUND:
		case STATE_CLOSED:
			throw new IllegalStateException(unscramble(""));

		default:
			break;
		}
	}

	public ProtoSSLEngineResult wrap(ByteBuffer src, ByteBuffer dst)
			throws SSLException, ReadOnlyBufferException {
		// Check and update the src input buffers
		if (src != null) {
			// Any non-null src counts as application data here, even an empty one. In
			// STATE_CONNECTED it moves the engine to STATE_RENEGOTIATING, so the switch below
			// encrypts it; in STATE_INITIAL it is rejected.
			if (this.state == STATE_CONNECTED) // Handshaking has ended and we
												// need not do another
												// handshake.
			{
				this.state = STATE_RENEGOTIATING;
			} else if (this.state == STATE_INITIAL) {
				throw new SSLProtocolException(unscramble(""));
			}
		}

		// Check the dst data buffers
		if (dst == null) {
			throw new NullPointerException();
		}
		if (dst.isReadOnly()) {
			throw new ReadOnlyBufferException();
		}
		int outCount = 0;
		ProtoSSLEngineResult wrapResult = null;
		Status returnStatus = null;

		switch (this.state) {
		case STATE_INITIAL:
		case STATE_HANDSHAKING:
			// Because STATE_INITIAL with a non-null src has already thrown, this encryption branch
			// runs only in STATE_HANDSHAKING.
			if (src != null) {
				try {
					wrapResult = this.encryptAppData(new ByteBuffer[] { src },
							new ByteBuffer[] { dst });
				} catch (BufferOverflowException boe) {
					if (Debug.isOn(unscramble(""))) {
						Debug.print(Debug.out,
								unscramble("")
										+ boe.toString());
						boe.printStackTrace();
					}
					wrapResult = new ProtoSSLEngineResult(
							Status.BUFFER_OVERFLOW, 0, 0);
				}
				break;
			}
			// With no handshaker, or one that has not started, a new handshaker is built and
			// started, whatever it queues is drained into dst, and HS_NEED_UNWRAP is returned. A
			// BufferOverflowException cause becomes BUFFER_OVERFLOW; other failures go to
			// handleException, which always throws.
			if ((this.handshaker == null) || !this.handshaker.isStarted()) {
				try {
					// If appData is null, and no handshaker started, we
					// will start.
					this.restartHandshake();

					// Wrap any pending handshake packets to output buffer
					outCount = this.packetEngine.drainTo(dst);
					wrapResult = new ProtoSSLEngineResult(
							Status.HS_NEED_UNWRAP, 0, outCount);
				} catch (IOException ioE) {
					if (Debug.isOn(unscramble(""))) {
						Debug.print(Debug.out,
								unscramble("")
										+ ioE.toString());
						ioE.printStackTrace();
					}
					if (ioE.getCause() instanceof BufferOverflowException) {
						wrapResult = new ProtoSSLEngineResult(
								Status.BUFFER_OVERFLOW, 0, 0);
					} else {
						this.handleException(ioE);
					}
				}
				break;
			}

			// With an empty queue, the handshaker produces its next records, which are drained at
			// once. If it finishes but output remains queued, the status becomes HS_NEED_WRAP so
			// the caller wraps again.
			if (this.packetEngine.isEmpty()) {
				try {
					returnStatus = this.handshaker.doWrap();
					outCount = this.packetEngine.drainTo(dst);
					if (returnStatus == Status.HS_FINISHED
							&& !this.packetEngine.isEmpty()) {
						returnStatus = Status.HS_NEED_WRAP;
						this.handshakeFinishedPending = true;
					}
				} catch (IOException ioE) {
					if (Debug.isOn(unscramble(""))) {
						Debug.print(Debug.out, unscramble("") + ioE.toString());
						ioE.printStackTrace();
					}
					if (ioE.getCause() instanceof BufferOverflowException) {
						return new ProtoSSLEngineResult(
								Status.BUFFER_OVERFLOW, 0, 0);
					} else {
						this.handleException(ioE);
					}
				}
				wrapResult = new ProtoSSLEngineResult(returnStatus, 0, outCount);
				break;
			} else {
				// Send the pending handshake packets first
				try {
					outCount = this.packetEngine.drainTo(dst);
				} catch (IOException ioE) {
					if (Debug.isOn(unscramble(""))) {
						Debug.print(Debug.out, unscramble("") + ioE.toString());
						ioE.printStackTrace();
					}
					if (ioE.getCause() instanceof BufferOverflowException) {
						return new ProtoSSLEngineResult(
								Status.BUFFER_OVERFLOW, 0, 0);
					} else {
						this.handleException(ioE);
					}
				}
				// Records still queued mean another wrap is needed. An empty queue with the
				// pending flag set completes the handshake here: the session is kept, the
				// handshaker dropped, and the state becomes STATE_CONNECTED.
				if (!this.packetEngine.isEmpty()) {
					returnStatus = Status.HS_NEED_WRAP;
				} else if (this.handshakeFinishedPending) {
					// all pending packets are sent: the handshake is finished
					returnStatus = Status.HS_FINISHED;
					this.session = this.handshaker.getHandshakeHash();
					this.handshaker = null;
					this.state = STATE_CONNECTED;
				} else {
					try {
						returnStatus = this.handshaker.doUnwrap();
						// The handshaker's own finish is reported as HS_NEED_UNWRAP with the
						// pending flag set. The next wrap with an empty queue then reports
						// HS_FINISHED.
						if (returnStatus == Status.HS_FINISHED) {
							/*
							 * The handshake has finished, but the state only
							 * changes to connected on the next wrap, so
							 * NEED_UNWRAP is reported for now.
							 */
							this.handshakeFinishedPending = true;
							returnStatus = Status.HS_NEED_UNWRAP;
						}
					} catch (IOException ioE) {
						if (Debug.isOn(unscramble(""))) {
							Debug.print(Debug.out, unscramble("") + ioE.toString());
							ioE.printStackTrace();
						}
						this.handleException(ioE);
					}
				}
			}
			wrapResult = new ProtoSSLEngineResult(returnStatus, 0, outCount);
			break;
		case STATE_RENEGOTIATING:
			// Encrypts src if given. A null src passes empty arrays, so no plaintext is added.
			try {
				if (src != null) {
					wrapResult = this.encryptAppData(new ByteBuffer[] { src },
							new ByteBuffer[] { dst });
				} else {
					wrapResult = this.encryptAppData(new ByteBuffer[] {},
							new ByteBuffer[] {});
				}
			} catch (BufferOverflowException boe) {
				wrapResult = new ProtoSSLEngineResult(
						Status.BUFFER_OVERFLOW, 0, 0);
			}
			break;
		case STATE_CONNECTED:
			break;
		case STATE_CLOSING_OUTBOUND:
			// Application data is still encrypted here while outboundDone is false, which holds
			// after closeInboundInternal. Otherwise the code falls through and drains.
			if (!this.outboundDone && (src != null) && (src.remaining() != 0)) {
				try {
					wrapResult = this.encryptAppData(new ByteBuffer[] { src },
							new ByteBuffer[] { dst });
				} catch (BufferOverflowException boe) {
					if (Debug.isOn(unscramble(""))) {
						Debug.print(Debug.out,
								unscramble("")
										+ boe.toString());
						boe.printStackTrace();
					}
					wrapResult = new ProtoSSLEngineResult(
							Status.BUFFER_OVERFLOW, 0, 0);
				}
				break;
			}
			// fall through
		case STATE_CLOSING_INBOUND:
			// Drains queued records, such as a close_notify. When the queue is empty, the engine
			// closes and CLOSED is returned. A drain failure here closes the engine and throws.
			if (!this.packetEngine.isEmpty()) {
				try {
					outCount = this.packetEngine.drainTo(dst);
				} catch (IOException ioE) {
					if (Debug.isOn(unscramble(""))) {
						Debug.print(Debug.out, unscramble("") + ioE.toString());
						ioE.printStackTrace();
					}
					this.closeEngine();
					throw (SSLException) new SSLException(ioE.toString()).initCause(ioE);
				}
				if (!this.packetEngine.isEmpty()) {
					returnStatus = Status.HS_NEED_WRAP;
				} else {
					this.closeEngine();
					returnStatus = Status.CLOSED;
				}
			} else {
				this.closeEngine();
				returnStatus = Status.CLOSED;
			}
			wrapResult = new ProtoSSLEngineResult(returnStatus, 0, outCount);
			break;
		case STATE_CLOSED:
			wrapResult = new ProtoSSLEngineResult(Status.CLOSED, 0, 0);
			break;
		default:
			break;
		}
		// wrapResult is read here, so this needs a non-null result when debug output is on.
		if (Debug.isOn(unscramble(""))) {
			Debug.println(Debug.out, unscramble("") + wrapResult.inBytesConsumed()
					+ unscramble("") + wrapResult.outBytesProduced()
					+ unscramble("") + wrapResult.getStatus());
		}
		return wrapResult;
	}

	public ProtoSSLEngineResult wrap(ByteBuffer[] unencryptedApp,
			ByteBuffer[] encryptedApp) throws SSLException,
			ReadOnlyBufferException {
		boolean hasAppData = false;

		// Unlike the single-buffer wrap, there is application data only when some non-null buffer
		// has bytes remaining.
		if (unencryptedApp != null && unencryptedApp.length > 0) {
			for (int index = 0; index < unencryptedApp.length; index++) {
				if (unencryptedApp[index] != null) {
					if (unencryptedApp[index].hasRemaining()) {
						hasAppData = true;
						break;
					}
				}
			}
		}

		// Check and update the src input buffers
		ByteBuffer[] inputData = unencryptedApp;
		if (hasAppData) {
			inputData = unencryptedApp;

			// Null entries are dropped into a shorter array. The c-- undoes the loop's c++ for
			// each null, so [a, null, b] becomes [a, b]. If there is no application data,
			// inputData stays as given and is not used.
			int nonNullBuffers = 0;
			for (int index = 0; index < unencryptedApp.length; index++) {
				if (unencryptedApp[index] != null) {
					nonNullBuffers++;
				}
			}

			if (nonNullBuffers < unencryptedApp.length) {
				inputData = new ByteBuffer[nonNullBuffers];
				int c = 0;
				for (int index = 0; index < unencryptedApp.length; index++, c++) {
					if (unencryptedApp[index] != null) {
						inputData[c] = unencryptedApp[index];
					} else {
						c--;
					}
				}
			}

			if (this.state == STATE_CONNECTED) // Handshaking has ended and we
												// need not do another
												// handshake.
			{
				this.state = STATE_RENEGOTIATING;
			} else if (this.state == STATE_INITIAL) {
				throw new SSLProtocolException(unscramble(""));
			}
		}

		// Check the dst data buffers
		if (encryptedApp == null || encryptedApp.length == 0) {
			throw new NullPointerException();
		} else {
			for (int index = 0; index < encryptedApp.length; index++) {
				if (encryptedApp[index] == null) {
					throw new NullPointerException();
				}
				if (encryptedApp[index].isReadOnly()) {
					throw new ReadOnlyBufferException();
				}
			}
		}
		int outCount = 0;
		ProtoSSLEngineResult wrapResult = null;
		Status returnStatus = null;

		switch (this.state) {
		case STATE_INITIAL:
		case STATE_HANDSHAKING:
			// Application data given: encrypt it.
			if (hasAppData) {
				try {
					wrapResult = this.encryptAppData(inputData, encryptedApp);
				} catch (BufferOverflowException boe) {
					if (Debug.isOn(unscramble(""))) {
						Debug.print(Debug.out,
								unscramble("")
										+ boe.toString());
						boe.printStackTrace();
					}
					wrapResult = new ProtoSSLEngineResult(
							Status.BUFFER_OVERFLOW, 0, 0);
				}
				break;
			}
			// The flow of this case matches the single-buffer wrap, but queued records drain
			// across the whole destination array.
			if ((this.handshaker == null) || !this.handshaker.isStarted()) {
				try {
					// If appData is null, and no handshaker started, we
					// will start.
					this.restartHandshake();

					// Wrap any pending handshake packets to output buffer
					outCount = this.packetEngine.drainTo(encryptedApp);
					wrapResult = new ProtoSSLEngineResult(
							Status.HS_NEED_UNWRAP, 0, outCount);
				} catch (IOException ioE) {
					if (Debug.isOn(unscramble(""))) {
						Debug.print(Debug.out,
								unscramble("")
										+ ioE.toString());
						ioE.printStackTrace();
					}
					if (ioE.getCause() instanceof BufferOverflowException) {
						wrapResult = new ProtoSSLEngineResult(
								Status.BUFFER_OVERFLOW, 0, 0);
					} else {
						this.handleException(ioE);
					}
				}
				break;
			}

			if (this.packetEngine.isEmpty()) {
				try {
					returnStatus = this.handshaker.doWrap();
					outCount = this.packetEngine.drainTo(encryptedApp);
					if (returnStatus == Status.HS_FINISHED
							&& !this.packetEngine.isEmpty()) {
						returnStatus = Status.HS_NEED_WRAP;
						this.handshakeFinishedPending = true;
					}
				} catch (IOException ioE) {
					if (Debug.isOn(unscramble(""))) {
						Debug.print(Debug.out, unscramble("") + ioE.toString());
						ioE.printStackTrace();
					}
					if (ioE.getCause() instanceof BufferOverflowException) {
						return new ProtoSSLEngineResult(
								Status.BUFFER_OVERFLOW, 0, 0);
					} else {
						this.handleException(ioE);
					}
				}
				wrapResult = new ProtoSSLEngineResult(returnStatus, 0, outCount);
				break;
			} else {
				// Send the pending handshake packets first
				try {
					outCount = this.packetEngine.drainTo(encryptedApp);
				} catch (IOException ioE) {
					if (Debug.isOn(unscramble(""))) {
						Debug.print(Debug.out, unscramble("") + ioE.toString());
						ioE.printStackTrace();
					}
					if (ioE.getCause() instanceof BufferOverflowException) {
						return new ProtoSSLEngineResult(
								Status.BUFFER_OVERFLOW, 0, 0);
					} else {
						this.handleException(ioE);
					}
				}
				if (!this.packetEngine.isEmpty()) {
					returnStatus = Status.HS_NEED_WRAP;
				} else if (this.handshakeFinishedPending) {
					// all pending packets are sent: the handshake is finished
					returnStatus = Status.HS_FINISHED;
					this.session = this.handshaker.getHandshakeHash();
					this.handshaker = null;
					this.state = STATE_CONNECTED;
				} else {
					try {
						returnStatus = this.handshaker.doUnwrap();
						// As in the single-buffer wrap, a finish seen through doUnwrap is held
						// back until the next wrap with an empty queue.
						if (returnStatus == Status.HS_FINISHED) {
							/*
							 * The handshake has finished, but the state only
							 * changes to connected on the next wrap, so
							 * NEED_UNWRAP is reported for now.
							 */
							this.handshakeFinishedPending = true;
							returnStatus = Status.HS_NEED_UNWRAP;
						}
					} catch (IOException ioE) {
						if (Debug.isOn(unscramble(""))) {
							Debug.print(Debug.out, unscramble("") + ioE.toString());
							ioE.printStackTrace();
						}
						this.handleException(ioE);
					}
				}
			}
			wrapResult = new ProtoSSLEngineResult(returnStatus, 0, outCount);
			break;
		case STATE_RENEGOTIATING:
			// Unlike the single-buffer wrap, having no application data returns OK with zero
			// counts and skips encryptAppData entirely.
			if (hasAppData) {
				try {
					wrapResult = this.encryptAppData(inputData, encryptedApp);
				} catch (BufferOverflowException boe) {
					if (Debug.isOn(unscramble(""))) {
						Debug.print(Debug.out,
								unscramble("")
										+ boe.toString());
						boe.printStackTrace();
					}

					wrapResult = new ProtoSSLEngineResult(
							Status.BUFFER_OVERFLOW, 0, 0);
				}
			} else {
				wrapResult = new ProtoSSLEngineResult(Status.OK, 0, 0);
			}
			break;

		case STATE_CONNECTED:
			break;
		case STATE_CLOSING_OUTBOUND:
			// Data is encrypted only if outboundDone is false and some buffer has bytes remaining;
			// otherwise the code falls through and drains.
			if (!this.outboundDone && hasAppData) {
				try {
					wrapResult = this.encryptAppData(inputData, encryptedApp);
				} catch (BufferOverflowException boe) {
					if (Debug.isOn(unscramble(""))) {
						Debug.print(Debug.out,
								unscramble("")
										+ boe.toString());
						boe.printStackTrace();
					}
					wrapResult = new ProtoSSLEngineResult(
							Status.BUFFER_OVERFLOW, 0, 0);
				}
				break;
			}
			// fall through
		case STATE_CLOSING_INBOUND:
			if (!this.packetEngine.isEmpty()) {
				try {
					outCount = this.packetEngine.drainTo(encryptedApp);
				} catch (IOException ioE) {
					if (Debug.isOn(unscramble(""))) {
						Debug.print(Debug.out, unscramble("") + ioE.toString());
						ioE.printStackTrace();
					}
					// Here an overflow while draining returns BUFFER_OVERFLOW and leaves the
					// engine open. Any other failure closes it and throws.
					if (ioE.getCause() instanceof BufferOverflowException) {
						return new ProtoSSLEngineResult(
								Status.BUFFER_OVERFLOW, 0, 0);
					}

					this.closeEngine();
					throw (SSLException) new SSLException(ioE.toString()).initCause(ioE);
				}
				if (!this.packetEngine.isEmpty()) {
					returnStatus = Status.HS_NEED_WRAP;
				} else {
					this.closeEngine();
					returnStatus = Status.CLOSED;
				}
			} else {
				this.closeEngine();
				returnStatus = Status.CLOSED;
			}
			wrapResult = new ProtoSSLEngineResult(returnStatus, 0, outCount);
			break;
		case STATE_CLOSED:
			wrapResult = new ProtoSSLEngineResult(Status.CLOSED, 0, 0);
			break;
		default:
			break;
		}
		if (Debug.isOn(unscramble(""))) {
			Debug.println(Debug.out, unscramble("") + wrapResult.inBytesConsumed()
					+ unscramble("") + wrapResult.outBytesProduced()
					+ unscramble("") + wrapResult.getStatus());
		}
		return wrapResult;
	}

	public ProtoSSLEngineResult unwrap(ByteBuffer srcData, ByteBuffer dstData)
			throws SSLException, ReadOnlyBufferException {
		ProtoSSLEngineResult unwrapResult = null;

		switch (this.state) {
		case STATE_CLOSING_OUTBOUND:
		case STATE_CLOSING_INBOUND:
			// In a closing state, new input is still processed normally while inbound is not done.
			// Otherwise the result is HS_NEED_WRAP if records are queued, or CLOSED once nothing
			// is left.
			if (!this.inboundDone && (srcData != null)
					&& (srcData.remaining() != 0)) {
				break;
			}
			// Flush data First
			if (!this.packetEngine.isEmpty()) {
				unwrapResult = new ProtoSSLEngineResult(
						Status.HS_NEED_WRAP, 0, 0);
			} else {
				this.closeEngine();
				unwrapResult = new ProtoSSLEngineResult(Status.CLOSED, 0, 0);
			}
			return unwrapResult;

		case STATE_CLOSED:
			unwrapResult = new ProtoSSLEngineResult(Status.CLOSED, 0, 0);
			return unwrapResult;
		default:
			break;
		}

		// Empty or null input gives BUFFER_UNDERFLOW outside STATE_INITIAL. In STATE_INITIAL it
		// gives HS_NEED_WRAP if records are queued, and otherwise whatever status the handshaker
		// reports.
		if ((srcData == null) || srcData.remaining() == 0) {
			if (this.state != STATE_INITIAL) {
				unwrapResult = new ProtoSSLEngineResult(
						Status.BUFFER_UNDERFLOW, 0, 0);
				return unwrapResult;
			} else {
				if (!this.packetEngine.isEmpty()) {
					unwrapResult = new ProtoSSLEngineResult(
							Status.HS_NEED_WRAP, 0, 0);
					return unwrapResult;
				}

				try {
					return new ProtoSSLEngineResult(this.handshaker.doUnwrap(), 0, 0);
				} catch (IOException ioE) {
					if (Debug.isOn(unscramble(""))) {
						Debug.print(Debug.out, unscramble("") + ioE.toString());
						ioE.printStackTrace();
					}
					this.handleException(ioE);
				}
			}
		}

		// A null dstData gets past this check and is handed on to unwrapRecords as is.
		if (dstData != null) {
			if (dstData.isReadOnly()) {
				throw new ReadOnlyBufferException();
			}
		}

		try {
			if (Debug.isOn(unscramble(""))) {
				Debug.println(Debug.out, unscramble(""));
			}
			// The buffers are wrapped in one-element arrays. An IOException caused by
			// BufferOverflowException becomes BUFFER_OVERFLOW with the source already rewound;
			// every other failure goes to handleException, which never returns normally.
			unwrapResult = this.unwrapRecords(this.inputRecord.source, new ByteBuffer[] { srcData },
					new ByteBuffer[] { dstData });
		} catch (IOException ioE) {
			if (Debug.isOn(unscramble(""))) {
				Debug.print(Debug.out, unscramble("") + ioE.toString());
				ioE.printStackTrace();
			}
			Throwable throwCause = ioE.getCause();
			if (throwCause != null) {
				if (throwCause instanceof BufferOverflowException) {
					return new ProtoSSLEngineResult(
							Status.BUFFER_OVERFLOW, 0, 0);
				} else {
					this.handleException(ioE);
				}
			} else {
				this.handleException(ioE);
			}
		}
		if (Debug.isOn(unscramble(""))) {
			Debug.println(Debug.out, unscramble("")
					+ unwrapResult.inBytesConsumed() + unscramble("")
					+ unwrapResult.outBytesProduced() + unscramble("")
					+ unwrapResult.getStatus());
		}
		return unwrapResult;
	}

	public ProtoSSLEngineResult unwrap(ByteBuffer srcData[],
			ByteBuffer dstData[]) throws SSLException, ReadOnlyBufferException {
		ProtoSSLEngineResult unwrapResult = null;
		boolean srcDataDepleted = false;
		ByteBuffer[] inputBuffer = srcData;
		if (srcData == null || srcData.length == 0) {
			srcDataDepleted = true;
		} else {
			// The input is depleted unless some non-null buffer has bytes remaining. For [null,
			// empty, b(5)], the flag is true after the first two entries and false at b, where the
			// loop stops.
			for (int index = 0; index < srcData.length; index++) {
				if (srcData[index] != null) {
					if (srcData[index].remaining() != 0) {
						srcDataDepleted = false;
						break;
					}
				}
				srcDataDepleted = true;
			}

			if (!srcDataDepleted) {
				inputBuffer = srcData;

				// Null source buffers are dropped in the same way as in the array wrap, so
				// unwrapRecords sees only non-null buffers.
				int nonNullBuffers = 0;
				for (int index = 0; index < srcData.length; index++) {
					if (srcData[index] != null) {
						nonNullBuffers++;
					}
				}
				if (nonNullBuffers < srcData.length) {
					inputBuffer = new ByteBuffer[nonNullBuffers];
					int c = 0;
					for (int index = 0; index < srcData.length; index++, c++) {
						if (srcData[index] != null) {
							inputBuffer[c] = srcData[index];
						} else {
							c--;
						}
					}
				}
			}
		}

		switch (this.state) {

		case STATE_CLOSING_OUTBOUND:
		case STATE_CLOSING_INBOUND:
			// The closing and depleted-input rules match the single-buffer unwrap, with depletion
			// taken from the scan above.
			if (!this.inboundDone && !srcDataDepleted) {
				break;
			}
			// Flush data First
			if (!this.packetEngine.isEmpty()) {
				unwrapResult = new ProtoSSLEngineResult(
						Status.HS_NEED_WRAP, 0, 0);
			} else {
				this.closeEngine();
				unwrapResult = new ProtoSSLEngineResult(Status.CLOSED, 0, 0);
			}
			return unwrapResult;

		case STATE_CLOSED:
			unwrapResult = new ProtoSSLEngineResult(Status.CLOSED, 0, 0);
			return unwrapResult;
		default:
			break;
		}
		if (srcDataDepleted) // srcData is depleted
		{
			if (this.state != STATE_INITIAL) {
				unwrapResult = new ProtoSSLEngineResult(
						Status.BUFFER_UNDERFLOW, 0, 0);
				return unwrapResult;
			} else {
				if (!this.packetEngine.isEmpty()) {
					unwrapResult = new ProtoSSLEngineResult(
							Status.HS_NEED_WRAP, 0, 0);
					return unwrapResult;
				}

				try {
					return new ProtoSSLEngineResult(this.handshaker.doUnwrap(), 0, 0);
				} catch (IOException ioE) {
					if (Debug.isOn(unscramble(""))) {
						Debug.print(Debug.out, unscramble("") + ioE.toString());
						ioE.printStackTrace();
					}
					this.handleException(ioE);
				}
			}
		}

		if (dstData != null) {
			// Every destination entry must be non-null here, because isReadOnly is called on each
			// one.
			for (int index = 0; index < dstData.length; index++) {
				if (dstData[index].isReadOnly()) {
					throw new ReadOnlyBufferException();
				}
			}
		}

		try {
			if (Debug.isOn(unscramble(""))) {
				Debug.println(Debug.out, unscramble(""));
			}
			unwrapResult = this.unwrapRecords(this.inputRecord.source, inputBuffer,
					dstData);
		} catch (IOException ioE) {
			if (Debug.isOn(unscramble(""))) {
				Debug.print(Debug.out, unscramble("") + ioE.toString());
				ioE.printStackTrace();
			}
			if (ioE.getCause() instanceof BufferOverflowException) {
				return new ProtoSSLEngineResult(Status.BUFFER_OVERFLOW, 0, 0);
			} else {
				this.handleException(ioE);
			}
		}
		if (Debug.isOn(unscramble(""))) {
			Debug.println(Debug.out, unscramble("")
					+ unwrapResult.inBytesConsumed() + unscramble("")
					+ unwrapResult.outBytesProduced() + unscramble("")
					+ unwrapResult.getStatus());
		}
		return unwrapResult;

	}

	public Runnable getDelegatedTask() {
		// Returns null once the handshake has finished, because the handshaker has been dropped.
		if (this.handshaker != null) {
			return this.handshaker.getPendingTask();
		}
		return null;
	}

	/**
	 * Creates a new handshaker and starts it; the server side only starts on
	 * its own outside the initial state.
	 */
	private void restartHandshake() throws IOException {
		// Always builds a fresh handshaker, discarding any unstarted one, so settings changed
		// since then are used. In STATE_INITIAL a server handshaker is left unstarted and waits
		// for peer input.
		this.initHandshaker();
		if (this.handshaker instanceof ClientHandshaker) {
			this.handshaker.startHandshake();
		} else {
			if (this.state != STATE_INITIAL) {
				this.handshaker.startHandshake();
				this.handshaker.inputBuffer.prepare();
			}
		}
	}

	public String getPeerHost() {
		return this.peerHost;
	}

	public int getPeerPort() {
		return this.peerPort;
	}

	public boolean isInboundDone() {
		// Becomes true through closeInbound or closeEngine, and also when fatal handles a first
		// failure.
		return this.inboundDone;
	}

	public boolean isOutboundDone() {
		// Returns true only in STATE_CLOSED, and marks outboundDone as a side effect. Before that
		// it returns false, even after closeOutbound.
		if (this.state == STATE_CLOSED) {
			this.outboundDone = true;
			return true;
		}
		return false;
	}

	public void closeOutbound() {
		// Sends a close_notify warning unless an alert has already gone out.
		this.closeOutboundInternal(true);
	}

	private void closeOutboundInternal(boolean sendCloseNotify) {
		if (!this.outboundDone) {
			// A close in STATE_INITIAL moves to STATE_CLOSING_INBOUND; any other state moves to
			// STATE_CLOSING_OUTBOUND.
			this.state = this.state == STATE_INITIAL ? STATE_CLOSING_INBOUND
					: STATE_CLOSING_OUTBOUND;
			this.outboundDone = true;
			// Level 1 with description 0 is the close_notify warning. A failure to send it is
			// ignored, and the closing state stays in effect.
			if (sendCloseNotify & !this.alertSent) {
				try {
					sendAlertRecord((byte) 1, (byte) 0);
				} catch (IOException e) {
				}
			}
		}
	}

	public void closeInbound() {
		// Sends a close_notify warning unless an alert has already gone out.
		this.closeInboundInternal(true);
	}

	private void closeInboundInternal(boolean sendCloseNotify) {
		if (!this.inboundDone) {
			// The state mapping is the same as in closeOutboundInternal: STATE_CLOSING_INBOUND
			// from STATE_INITIAL, STATE_CLOSING_OUTBOUND otherwise.
			this.state = this.state == STATE_INITIAL ? STATE_CLOSING_INBOUND
					: STATE_CLOSING_OUTBOUND;
			this.inboundDone = true;
			if (sendCloseNotify & !this.alertSent) {
				try {
					sendAlertRecord((byte) 1, (byte) 0);
				} catch (IOException e) {
				}
			}
		}
	}

	public synchronized void setEnableSessionCreation(boolean flag) {
		this.enableSessionCreation = flag;
		// Only an unstarted handshaker picks up the new flag.
		if ((this.handshaker != null) && (!this.handshaker.isStarted())) {
			this.handshaker.setHandshaking(flag);
		}
	}

	public synchronized boolean getEnableSessionCreation() {
		return this.enableSessionCreation;
	}

	public int getPacketBufferSize() {
		return PACKET_BUFFER_SIZE;
	}

	public int getApplicationBufferSize() {
		/*
		 * 2^14
		 */
		return APPLICATION_BUFFER_SIZE;
	}

	/**
	 * Called in all connection states, this reads and indicates what kind of
	 * alert message was received from the peer.
	 */
	private Status readAlert(RecordSource inputStream) throws IOException {
		byte level;
		byte description;
		Status returnStatus = null;
		level = (byte) inputStream.read();
		description = (byte) inputStream.read();
		if (description == -1) // check for short message
		{
			this.fatal((byte) 47, unscramble(""));
		}

		if (Debug.isOn(unscramble(""))) {
			Debug.print(Debug.out, currentThreadName());
			Debug.print(Debug.out, unscramble("") + this.sslVersion + unscramble(""));
			if (level == 2) {
				Debug.print(Debug.out, unscramble(""));
			} else if (level == 1) {
				Debug.print(Debug.out, unscramble(""));
			} else {
				Debug.print(Debug.out, unscramble("") + (0xff & level) + unscramble(""));
			}
			Debug.println(Debug.out, AlertUtil.describe(description));
		}

		if (level == 1) {
			// Only close_notify warnings are distinguished; other warnings
			// are passed to the handshaker.
			if (description == 0) {
				// A close_notify during STATE_INITIAL is fatal. Otherwise it closes the engine and
				// returns CLOSED.
				if (this.state == STATE_INITIAL) {
					this.fatal((byte) 10,
							unscramble(""));
				} else {
					this.closeEngine();
					returnStatus = Status.CLOSED;
				}
			} else {
				// Any other warning goes to the handshaker if one exists, and unwrapping continues
				// with HS_NEED_UNWRAP.
				if (this.handshaker != null) {
					this.handshaker.processControl(description);
				}
				returnStatus = Status.HS_NEED_UNWRAP;
			}
		} else {
			//
			// Fatal: close this connection.
			//
			String reason = unscramble("") + AlertUtil.describe(description);

			// Because handshakeException is set first, fatal takes its second branch: it closes
			// the engine and throws this peer exception without sending an alert back.
			if (this.handshakeException == null) {
				this.handshakeException = AlertUtil.createPeerException(description, reason);
			}
			this.fatal((byte) 10, reason);
		}
		return returnStatus;
	}

	/**
	 * Left empty: the engine does not react to this callback.
	 */
	public void onHandshakeFlag(boolean handshake) throws IOException {
	}

	public String getHostName() {
		return this.getPeerHost();
	}

	public int getPort() {
		return this.getPeerPort();
	}

	public int getLocalPort() {
		// The engine has no local socket, so -1 is reported.
		return -1;
	}

	public void close() {
		// Closes both directions and moves to STATE_CLOSED without sending close_notify.
		this.closeEngine();
	}

	public String getPeerAddress() {
		String peerAddress = null;
		try {
			// InetAddress.getByName with a null host name returns the loopback address. An unknown
			// host gives null.
			InetAddress peerInet = InetAddress.getByName(this.getHostName());
			peerAddress = peerInet.getHostAddress();
		} catch (UnknownHostException eu) {
			peerAddress = null;
		}

		return peerAddress;
	}

	/**
	 * Never returns normally. In the closing and closed states it wraps the exception and throws
	 * without sending an alert. Otherwise an SSLException uses alert 10, any other IOException is
	 * passed to fatal with 10 and the resulting SSLException is rewrapped with the original
	 * exception's text, and any other exception uses alert 80.
	 */
	public void handleException(Exception exception) throws SSLException {
		if (this.state == STATE_CLOSING_OUTBOUND
				|| this.state == STATE_CLOSING_INBOUND
				|| this.state == STATE_CLOSED) {
			throw (SSLException) new SSLException(exception.toString()).initCause(exception);
		} else {
			boolean sslExp = false;
			byte alertReason = (byte) 80;

			if (exception instanceof SSLException) {
				sslExp = true;
				alertReason = (byte) 10;
			}
			if (!sslExp) {
				// This condition being checked is to handle cases where
				// we receive IOExceptions.
				if (exception instanceof IOException) {
					try {
						this.fatal((byte) 10, exception);
					} catch (IOException eIO) {
						throw (SSLException) new SSLException(exception.toString())
								.initCause(eIO);
					}
				}
			}
			this.fatal(alertReason, exception);

		}

	}

	/**
	 * Copies whole source buffers into the output record until adding the next one would pass
	 * 16384 bytes. For example, with 10000 and 8000 bytes remaining, only the first is taken and
	 * 10000 is reported as consumed. A single buffer larger than 16384 is not consumed at all. The
	 * record is then checked against the destination room, MACed, encrypted and written out.
	 */
	private ProtoSSLEngineResult encryptAppData(ByteBuffer srcBuffer[],
			ByteBuffer dstBuffer[]) throws SSLException {
		int inBytesConsumed = 0;
		int outBytesProduced = 0;

		int[] srcPositions = new int[srcBuffer.length];
		for (int i = 0; i < srcBuffer.length; i++) {
			srcPositions[i] = srcBuffer[i].position();
		}

		int dstLen = 0;
		for (int i = 0; i < dstBuffer.length; i++) {
			dstLen = dstLen + dstBuffer[i].remaining();
		}
		try {
			synchronized (this.lock) {
				for (int i = 0; i < srcBuffer.length; i++) {
					inBytesConsumed = inBytesConsumed
							+ srcBuffer[i].remaining();
					if (inBytesConsumed > APPLICATION_BUFFER_SIZE) {
						// stop before exceeding the application buffer size
						inBytesConsumed = inBytesConsumed
								- srcBuffer[i].remaining();
						break;
					}
					// For a heap buffer, the bytes are written from the backing array and the
					// position is then advanced by hand. For a direct buffer, get advances the
					// position itself.
					if (srcBuffer[i].hasArray()) {
						this.outputRecord.buffer.write(srcBuffer[i]
								.array(),
								srcBuffer[i].position()
										+ srcBuffer[i]
												.arrayOffset(),
								srcBuffer[i].remaining());
						srcBuffer[i].position(srcBuffer[i]
								.position()
								+ srcBuffer[i].remaining());
					} else {
						byte[] arr = new byte[srcBuffer[i].remaining()];
						srcBuffer[i].get(arr, 0, arr.length);
						this.outputRecord.buffer.write(arr);
					}
				}
				// If the record would not fit in the destination, the output buffer is reset and
				// the overflow is thrown. The RuntimeException handler below restores the source
				// positions and returns BUFFER_OVERFLOW.
				if (this.outputRecord.buffer.wouldOverflow(dstLen,
						this.outputMac, this.outputCipher)) {
					this.outputRecord.buffer.reset();
					throw new BufferOverflowException();
				}
				this.outputRecord.buffer.addMac(this.outputMac);
				this.outputRecord.buffer.encrypt(this.outputCipher);
				outBytesProduced = this.outputRecord.buffer.writeTo(dstBuffer);
			}
		} catch (IOException ioE) {
			this.handleException(ioE);
			for (int i = 0; i < srcBuffer.length; i++) {
				srcBuffer[i].position(srcPositions[i]);
			}
		}

		catch (RuntimeException rExp) {
			// Every source buffer goes back to its position at entry, so a failed call reports
			// nothing as consumed. For exceptions other than overflow, handleException then
			// throws.
			for (int i = 0; i < srcBuffer.length; i++) {
				srcBuffer[i].position(srcPositions[i]);
			}
			if (rExp instanceof BufferOverflowException) {
				return new ProtoSSLEngineResult(Status.BUFFER_OVERFLOW, 0, 0);
			}
			this.handleException(rExp);
		}

		return new ProtoSSLEngineResult(Status.OK, inBytesConsumed,
				outBytesProduced);
	}

	/**
	 * XORs each character with a key chosen by its index modulo 5 from five fixed values; for
	 * example, index 7 uses the key for position 2. Applying the method twice returns the original
	 * text, because XOR with the same key undoes itself.
	 */
	private static String unscramble(String s) {
		char[] c = s.toCharArray();
		int len = c.length;
		int i = 0;
		int key;

		while (i < len) {
			switch (i % 5) {
			case 0:
				key = 'y';
				break;
			case 1:
				key = '8';
				break;
			case 2:
				key = 'e';
				break;
			case 3:
				key = 15;
				break;
			default:
				key = 'd';
				break;
			}

			c[i] = (char) (c[i] ^ key);
			i++;
		}

		return new String(c);
	}

}
