/*
 * Streams decoded audio to a network receiver over RTSP and RTP: openSession binds local control
 * and timing UDP ports, starts a worker thread on each, opens the RTSP connection (plain, or
 * through PairingAuth when pairing is supported) and sends ANNOUNCE, SETUP and RECORD in that
 * order. During playback a PlaybackController listener hands each decoded buffer to sendAudio,
 * which encodes it with AlacEncoder, AES-encrypts it if enabled, caches it by sequence number and
 * sends it, with a sync packet every 125 packets. The timing thread answers clock requests and
 * fixes the NTP offset; the control thread resends cached packets on request, sharing seqNum,
 * rtpTime, packetCache and the sockets with the streaming path. Every RTSP request goes through
 * the synchronized sendRequest, and teardown closes the sockets, which ends both worker threads.
 */
package eu.talvirix.remote;

import android.annotation.SuppressLint;
import android.os.Process;
import android.util.Base64;
import android.util.Log;

import eu.talvirix.TalviRixApplication;
import eu.talvirix.messages.Schema.Document;
import eu.talvirix.d.stream.SeekableInputStream;
import eu.talvirix.sink.Sink;
import eu.talvirix.sink.SinkCallback;
import eu.talvirix.util.TalviRixUtils;
import eu.talvirix.util.AudioPrefs;
import eu.talvirix.util.codec.alac.AlacEncoder;
import eu.talvirix.util.codec.ogg.OggDecodingInputStream;
import eu.pairing.auth.core.PairingAuth;

import org.dmap.protocol.DmapEncoder;
import org.dmap.protocol.chunks.items.ItemName;
import org.dmap.protocol.chunks.items.ListingItem;
import org.dmap.protocol.chunks.items.SongAlbum;
import org.dmap.protocol.chunks.items.SongArtist;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AirPlayDeviceEntry extends Sink {

	public static final String SINK_PREFIX = "airplay";

	/**
	 * RTP sequence numbers are 16 bits, so seqNum wraps from 65535 back to 0 in sendAudio and in
	 * the resend loop.
	 */
	private static int maxSeqNum = 65535;

	/**
	 * Shared by every instance and created lazily on the first openSession; if construction fails
	 * it stays null and later publish calls fail inside their catch.
	 */
	private static DacpServer dacpServer;

	private String host;
	private int port;
	private String sessionId;
	private String aesIvEncoded;
	private String aesKeyEncoded;
	/**
	 * Set up once per session in openSession; JCE doFinal leaves it reset to the same key and IV,
	 * so every packet's CBC chain starts again from aesIv.
	 */
	private Cipher cipher;
	private DatagramSocket audioSocket;
	private DatagramSocket controlSocket;
	private DatagramSocket timingSocket;
	/**
	 * Volatile because the control thread reads these while the streaming thread advances them.
	 */
	private volatile int ssrc;
	private volatile int seqNum;
	private int rtpTime;
	private long ntpOffset;
	/**
	 * Makes the next sync packet start with 0x90 instead of 0x80; set at construction and on every
	 * onPlay, cleared after each sendSync.
	 */
	private volatile boolean markerPending;

	private volatile Socket rtspSocket;
	private int cseq;
	/**
	 * Headers sent with every request: Client-Instance and User-Agent from openSession, plus
	 * Session once SETUP answers; teardown sets it to null.
	 */
	private Map<String, String> headers;
	private InetSocketAddress controlAddress;
	private InetSocketAddress timingAddress;
	private InetSocketAddress audioAddress;

	/**
	 * Ring of the last 1000 sent packets, indexed by seqNum % 1000, so the control thread can
	 * resend them.
	 */
	private byte[][] packetCache;
	private volatile int packetCount;
	/**
	 * Reused for every audio send; only its data and address change per packet.
	 */
	private DatagramPacket audioPacket = new DatagramPacket(new byte[0], 0);
	/**
	 * Milliseconds, used both as the RTSP connect timeout and as the read timeout on that socket.
	 */
	private final int connectTimeout = 60000;

	private AlacEncoder encoder;

	/**
	 * Read both when the SDP is built and on each sendAudio call, so it must be set before
	 * openSession for the key lines to be announced.
	 */
	private boolean encrypted = false;
	boolean active = true;
	int authAttempts = 0;
	private PlaybackController playback;
	private boolean sendArtwork = false;
	private boolean sendMetadata = false;
	private final long activeRemoteId;
	private final String dacpId;

	/**
	 * The connection id must have at least 16 characters: dacpId takes the first 16, and
	 * activeRemoteId is the absolute hash of the first 10, both sent with every request that
	 * carries per-call headers.
	 */
	public AirPlayDeviceEntry(String deviceId, String defaultName) {
		super(deviceId, defaultName);
		this.markerPending = true;
		dacpId = getConnection().getId().substring(0, 16);
		this.activeRemoteId = Math.abs(getConnection().getId().substring(0, 10).hashCode());
	}

	/**
	 * Must run before any audio, volume or metadata request, since it creates the cipher, the
	 * sockets, the packet cache and the shared headers; isAvailable calls it and then creates the
	 * encoder.
	 */
	protected void openSession() throws IOException {
		// elevate thread priority
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

		// One generator feeds the AES key and IV, the starting sequence and RTP time, the SSRC,
		// the client instance, the session id and the challenge.
		SecureRandom secureRandom = new SecureRandom();

		try {
			final byte[] aesKey = new byte[16];
			final byte[] aesIv = new byte[16];
			secureRandom.nextBytes(aesKey);
			secureRandom.nextBytes(aesIv);
			// The AES key and IV are generated even when encryption is off; only the SDP decides
			// whether the receiver learns them.
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(aesIv));
			// The key travels RSA-encrypted and Base64 without padding or line breaks; the IV is
			// only Base64-encoded.
			this.aesKeyEncoded = Base64.encodeToString(rsaEncrypt(aesKey), Base64.NO_PADDING | Base64.NO_WRAP);
			this.aesIvEncoded = Base64.encodeToString(aesIv, Base64.NO_PADDING | Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
		this.seqNum = secureRandom.nextInt(0x2000);
		// 0x15888 is 88200 and 0x35D54 is 220500, so the start lies between 308700 and 396899,
		// always above the 88200 that sendSync subtracts.
		this.rtpTime = secureRandom.nextInt(0x15888) + 0x35D54 + 0x15888;
		this.ssrc = secureRandom.nextInt();
		this.packetCount = 0;
		this.ntpOffset = 0; // needs to be sync'ed
		// Cleared each session, so a resend request can only reach packets of the current session.
		this.packetCache = new byte[1000][];

		// Bind upward from 6001 until a port is free or 65000 is reached; a failed loop leaves the
		// socket null and ends with the IllegalStateException below.
		int localControlPort = 6001;
		do {
			try {
				controlSocket = new DatagramSocket(localControlPort);
			} catch (Exception e) {
				TalviRixUtils.log(Log.INFO, "Port " + localControlPort + " cannot be used for controlSocket due to exception, trying another one: " + e);
				localControlPort++;
			}

		} while (controlSocket == null && localControlPort < 65000);
		// The timing search starts just above the control port that was taken.
		int localTimingPort = localControlPort + 1;

		do {
			try {
				timingSocket = new DatagramSocket(localTimingPort);
			} catch (Exception e) {
				TalviRixUtils.log(Log.INFO, "Port " + localTimingPort + " cannot be used for timingSocket due to exception, trying another one: " + e);
				localTimingPort++;
			}
		} while (timingSocket == null && localTimingPort < 65000);

		if (controlSocket != null && timingSocket != null) {
			startTimingThread();
			startControlThread();
		} else {
			throw new IllegalStateException("Can't open ports");
		}

		this.headers = new LinkedHashMap<>();

		// Left-pads the hex form with zeros and keeps the last 16 digits, so a short value like
		// "1a2b" becomes "0000000000001A2B".
		String clientInstance = "0000000000000000"
				+ Long.toString(Math.abs(secureRandom.nextLong()), 16);
		headers.put("Client-Instance", clientInstance.substring(clientInstance.length() - 16).toUpperCase());
		headers.put("User-Agent",
				"iTunes/11.3.1 (Macintosh; OS X 10.9.4) AppleWebKit/537.77.4");

		InetSocketAddress remote = new InetSocketAddress(this.getHost(),
				this.getPort());
		if (this.getPairingSupported()) {
			try {
				this.rtspSocket = new PairingAuth(remote, "CLIENT_ID@PRIVATE_KEY").connect();
			} catch (Exception e) {
				// A failed paired connect drops the stored pairing through forget before the
				// IOException is raised.
				forget();
				throw new IOException("Failed to authenticate to AppleTV, resetting pairing-state!", e);
			}
		} else {
			rtspSocket = new Socket();
			rtspSocket.setReuseAddress(true);
			rtspSocket.setSoTimeout(connectTimeout);
			rtspSocket.connect(remote, connectTimeout);
		}

		// Ten digits, zero-padded; used in the SDP origin line and in every request URI except
		// OPTIONS.
		sessionId = new DecimalFormat("0000000000").format(Math.abs(secureRandom.nextInt()));

		byte[] challenge = new byte[16];
		secureRandom.nextBytes(challenge);

		// The 352 in the fmtp line matches the 352 that sendAudio adds to rtpTime per packet, and
		// 44100 is the sample rate that the 88200 offset in sendSync is counted in.
		String announcement = "v=0\r\n"
				+ "o=iTunes " + sessionId
				+ " 0 IN IP4 " + this.getHost() + "\r\n"
				+ "s=iTunes\r\n"
				+ "c=IN IP4 " + TalviRixUtils.getLocalAddress().getHostAddress()
				+ "\r\n" + "t=0 0\r\n"
				+ "m=audio 0 RTP/AVP 96\r\n"
				+ "a=rtpmap:96 AppleLossless\r\n"
				+ "a=fmtp:96 352 0 16 40 10 14 2 255 0 0 44100\r\n";

		if (this.isEncrypted()) {
			announcement += "a=rsaaeskey:" + this.aesKeyEncoded + "\r\n"
					+ "a=aesiv:" + this.aesIvEncoded + "\r\n";
		}

		if (dacpServer == null)
			try {
				dacpServer = new DacpServer();
			} catch (IOException e) {
				TalviRixUtils.log(Log.ERROR, "Failed to start NSD due to exception!", e);
			}

		// A publish failure, including one caused by a null server, is only logged and does not
		// stop the session.
		try {
			dacpServer.publish(this.getConnection());
		} catch (Throwable t) {
			TalviRixUtils.log(Log.ERROR, "Failed to publish " + this.getAlias() + " via NSD due to exception!" , t);
		}

		announce(announcement, Base64.encodeToString(challenge, Base64.NO_PADDING | Base64.NO_WRAP));

		// SETUP must follow ANNOUNCE and precede the first audio packet, because it fills the
		// Session header and the audio, control and timing addresses.
		setupTransport(localControlPort, localTimingPort);

		audioSocket = new DatagramSocket();

		// RECORD announces the starting seqNum and rtpTime, so the first packet sendAudio sends
		// must carry exactly these values.
		request("RECORD", null, new HashMap<String, String>() {{
			put("Range", "npt=0-");
			put("RTP-Info", "seq=" + seqNum + ";rtptime=" + rtpTime);
		}});
	}

	/**
	 * Sends one buffer as one RTP packet: 12-byte header, encoded samples, optional encryption,
	 * cache and send, then the sequence number and RTP time advance by 1 and 352.
	 */
	private void sendAudio(byte[] buffer) throws IOException {
		// Ten extra bytes leave the encoder room for output slightly larger than its input.
		byte[] encBuf = new byte[buffer.length + 10];
		int encLen = encoder.encode(buffer, encBuf);

		byte[] packet = new byte[12 + encLen];

		packet[0] = (byte) 0x80;
		// 0x60 is payload type 96 as announced in the SDP; 0xe0 adds the marker bit, only on the
		// first packet of the session.
		packet[1] = (byte) ((this.packetCount == 0) ? 0xe0 : 0x60);

		writeInt(this.ssrc, packet, 8);
		System.arraycopy(encBuf, 0, packet, 12, encLen); // Append the encoded samples

		byte[] packetEnc = null;

		if (isEncrypted()) {
			packetEnc = new byte[packet.length];

			System.arraycopy(packet, 0, packetEnc, 0, 12);

			// Only whole 16-byte blocks are encrypted: with 1000 encoded bytes, 992 go through the
			// cipher and the last 8 are copied as they are.
			int r = encLen % 16;
			int toEncrypt = encLen - r;

			try {
				cipher.doFinal(encBuf, 0, toEncrypt, packetEnc, 12);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

			// the trailing partial block is sent unencrypted
			System.arraycopy(encBuf, toEncrypt, packetEnc, toEncrypt + 12, r);
		}

		// Sends a sync before packets 0, 125, 250 and so on, so the first audio packet is always
		// preceded by one.
		if (this.packetCount % 125 == 0) {
			sendSync();
		}

		// The header bytes were copied into packetEnc before sequence and time were written, so
		// both arrays need them set here.
		if (packetEnc != null) {
			packetEnc[2] = (byte) (this.seqNum >> 8);
			packetEnc[3] = (byte) this.seqNum;

			writeInt(this.rtpTime, packetEnc, 4);
		}

		packet[2] = (byte) (this.seqNum >> 8);
		packet[3] = (byte) this.seqNum;

		writeInt(this.rtpTime, packet, 4);

		this.audioPacket.setData(!isEncrypted() ? packet : packetEnc);
		// The cache keeps whichever array was sent, so resends repeat the encrypted form when
		// encryption is on.
		this.packetCache[this.seqNum % this.packetCache.length] = this.audioPacket
				.getData();
		this.audioPacket.setSocketAddress(getAudioAddress());
		audioSocket.send(this.audioPacket);

		this.seqNum++;
		if (this.seqNum > maxSeqNum)
			this.seqNum = 0;
		this.rtpTime += 352;
		this.packetCount++;
	}

	/**
	 * Writes value big-endian into buffer[pos..pos+3].
	 */
	private static void writeInt(int value, byte[] buffer, int pos) {
		buffer[pos + 0] = (byte) (value >> 24);
		buffer[pos + 1] = (byte) (value >> 16);
		buffer[pos + 2] = (byte) (value >> 8);
		buffer[pos + 3] = (byte) (value >> 0);
	}

	/**
	 * Builds a 20-byte sync packet: bytes 4 to 7 hold rtpTime minus 88200 (two seconds at 44100
	 * Hz), bytes 8 to 15 the current NTP time and bytes 16 to 19 the current rtpTime.
	 */
	private void sendSync() throws IOException {
		byte[] buf = new byte[20];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		buf[0] = (byte) (this.markerPending ? 0x90 : 0x80);
		buf[1] = (byte) 0xd4;
		buf[2] = 0;
		buf[3] = 7;
		writeInt(this.rtpTime - 88200, buf, 4);
		writeLong(ntpTime(System.currentTimeMillis()), buf, 8);
		writeInt(this.rtpTime, buf, 16);
		packet.setSocketAddress(getControlAddress());
		// Goes to the receiver's control port from SETUP, over the same socket the control thread
		// listens on.
		this.controlSocket.send(packet);
		this.markerPending = false;
	}

	@SuppressLint("TrulyRandom")
	private byte[] rsaEncrypt(byte[] data)
			throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		// The receiver's fixed RSA public key as modulus and exponent; used only to wrap the AES
		// session key.
		byte[] publicModulus = Base64.decode("59dE8qLieItsH1WgjrcFRKj6eUWqi+bGLOX1HL3U3GhC/j0Qg90u3sG/1CUtwC5vOYvfDmFI6oSFXi5ELabWJmT2dKHzBJKa3k9ok+8t9ucRqMd6DZHJ2YCCLlDRKSKv6kDqnw4UwPdpOMXziC/AMj3Z/lUVX1G7WSHCAWKf1zNS1eLvqr+boEjXuBOitnZ/bDzPHrTOZz0Dew0uowxf/+sG+NCK3eQJVxqcaJ/vEHKIVd2M+5qL71yJQ+87X6oV3eaYvt3zWZYD6z5vYTcrtij2VZ9Zmni/UAaHqn9JdsBWLUEpVviYnhimNVvYFZeCXg/IdTQ+x4IRdiXNv5hEew==", 0);
		byte[] publicExponent = Base64.decode("AQAB", 0);
		BigInteger modulus = new BigInteger(1, publicModulus);
		BigInteger exponent = new BigInteger(1, publicExponent);
		RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);
		KeyFactory factory = KeyFactory.getInstance("RSA");
		PublicKey pub = factory.generatePublic(spec);
		Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPWithSHA1AndMGF1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, pub);
		return cipher.doFinal(data);
	}

	/**
	 * Answers timing requests on timingSocket until the field is null; teardown closes the socket,
	 * which breaks the blocking receive, and then clears the field.
	 */
	private void startTimingThread() {
		Thread t = new Thread("talvirix-airtunes-timer") {

			@Override
			public void run() {
				Process
						.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
				byte[] buffer = new byte[32];
				DatagramPacket inPacket = new DatagramPacket(buffer,
						buffer.length);
				while (true) {
					DatagramSocket socket = AirPlayDeviceEntry.this.timingSocket;
					if (socket == null)
						break;
					try {
						socket.receive(inPacket);

						long rt = System.currentTimeMillis();

						// As signed bytes, -128 and -46 are 0x80 and 0xd2; any other packet is
						// ignored.
						if ((buffer[0] != -128) || (buffer[1] != -46)) {
							continue;
						}

						// The request's transmit timestamp sits in bytes 24 to 31; syncClock uses
						// it only while no offset is set.
						long l = AirPlayDeviceEntry.this.readLong(buffer, 24);
						AirPlayDeviceEntry.this.syncClock(l);

						// 0xd3 marks the reply; the request's timestamp moves to bytes 8 to 15,
						// the receive time goes to 16 and the send time to 24.
						buffer[1] = -45;

						System.arraycopy(buffer, 24, buffer, 8, 8);

						AirPlayDeviceEntry.writeLong(
								AirPlayDeviceEntry.this.ntpTime(rt), buffer, 16);
						AirPlayDeviceEntry.writeLong(
								AirPlayDeviceEntry.this.ntpTime(System
										.currentTimeMillis()), buffer, 24);
						socket.send(inPacket);
					} catch (Exception ex) {
					}
				}
			}
		};
		t.start();
	}

	/**
	 * Serves resend requests from the cache until interrupted or until controlSocket is null.
	 */
	private void startControlThread() {
		Thread t = new Thread("talvirix-airtunes-control") {
			@Override
			public void run() {
				Process
						.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

				byte[] buffer = new byte[12];
				DatagramPacket inPacket = new DatagramPacket(buffer,
						buffer.length);
				DatagramPacket resendPacket = new DatagramPacket(buffer,
						buffer.length);

				while (!Thread.interrupted()) {

					DatagramSocket socket = AirPlayDeviceEntry.this.controlSocket;
					if (socket == null) {
						break;
					}
					try {
						socket.receive(inPacket);

						// Only 0x80 0xd5 packets are resend requests; bytes 4 to 5 carry the first
						// missing sequence number and bytes 6 to 7 the count.
						if ((buffer[0] != -128) || (buffer[1] != -43)) {
							TalviRixUtils
									.log(Log.DEBUG,
											"Unknown call on control-socket (data[0]:" + buffer[0] + " | data[1]:" + buffer[1] +
													")");

							continue;
						}

						int sequenceNumber = readShort(buffer, 4);
						int missedFrames = readShort(buffer, 6);

						TalviRixUtils.log(
								Log.INFO,
								"Resend-request for seqNum " + sequenceNumber
										+ " and missed packets " + missedFrames
										+ " (actual: " + seqNum + ")");

						// At most ten packets are resent per request, however many are reported
						// missing.
						int max = Math.min(missedFrames, 10);

						for (int i = 0; i < max; i++) {
							// Wraps past 65535: a request for 65534 with count 3 resends 65534,
							// 65535 and 0.
							int seq = sequenceNumber + i;
							if (seq > maxSeqNum) {
								seq -= maxSeqNum + 1;
							}
							byte[] data = packetCache[seq % packetCache.length];
							if (data == null) {
								TalviRixUtils.log(
										Log.ERROR,
										"Cannot resend packet with seqNum " + seq
												+ " to sink " + AirPlayDeviceEntry.this
												+ " as it does not exist in cache!");
								continue;
							} else {
								// The resend packet is the cached RTP packet prefixed by a
								// four-byte header of 0x80, 0xd6 and the sequence number.
								byte[] rData = new byte[data.length + 4];
								System.arraycopy(data, 0, rData, 4, data.length);

								rData[0] = (byte) 0x80;
								rData[1] = (byte) 214;
								rData[4] = (byte) 0;
								rData[5] = (byte) 0x20;
								rData[6] = (byte) (seq >> 8);
								rData[7] = (byte) seq;
								rData[2] = (byte) (seq >> 8);
								rData[3] = (byte) seq;
								System.arraycopy(data, 4, rData, 8, 4);
								resendPacket.setData(rData);
								resendPacket.setSocketAddress(getControlAddress());

								try {
									AirPlayDeviceEntry.this.controlSocket.send(resendPacket);
									TalviRixUtils.log(Log.DEBUG, "Resent seqNum " + seq);
								} catch (IOException ex) {
									TalviRixUtils.log(
											Log.ERROR,
											"Error while re-transmitting to sink "
													+ AirPlayDeviceEntry.this + "!",
											ex);
								}
							}
						}
					} catch (Exception ex) {
					}
				}
			}
		};
		t.start();
	}

	/**
	 * Joins two big-endian 32-bit words; the shift drops any sign from the high word and the mask
	 * keeps the low word unsigned.
	 */
	private long readLong(byte[] buffer, int pos) {
		long l1 = readInt(buffer, pos);
		long l2 = readInt(buffer, pos + 4);
		l1 <<= 32;
		l1 += l2 & 0xFFFFFFFFL;
		return l1;
	}

	/**
	 * Stores the receiver's NTP seconds minus local Unix seconds, once per session; openSession
	 * resets the offset to 0, so until the first timing request ntpTime uses local seconds alone.
	 */
	private void syncClock(long ntpTime) {
		if (this.ntpOffset == 0)
			this.ntpOffset = (ntpTime >>> 32) - System.currentTimeMillis()
					/ 1000L;
	}

	private static void writeLong(long l, byte[] buffer, int pos) {
		buffer[(pos + 0)] = (byte) (l >>> 56);
		buffer[(pos + 1)] = (byte) (l >>> 48);
		buffer[(pos + 2)] = (byte) (l >>> 40);
		buffer[(pos + 3)] = (byte) (l >>> 32);
		buffer[(pos + 4)] = (byte) (l >>> 24);
		buffer[(pos + 5)] = (byte) (l >>> 16);
		buffer[(pos + 6)] = (byte) (l >>> 8);
		buffer[(pos + 7)] = (byte) (l >>> 0);
	}

	/**
	 * High 32 bits hold seconds plus ntpOffset, low 32 bits the millisecond part scaled by 4294967
	 * (about 2^32/1000): 1500 ms gives 1 + offset seconds and a fraction of 2147483500, about
	 * half.
	 */
	private long ntpTime(long _time) {
		long l1 = _time / 1000L + this.ntpOffset;
		long l2 = _time % 1000L;
		l1 <<= 32;
		l1 += l2 * 4294967L;
		return l1;
	}

	/**
	 * Returns the two bytes as an unsigned value from 0 to 65535.
	 */
	private int readShort(byte[] buffer, int pos) {
		int i = buffer[pos];
		i = i << 8 & 0xFF00;
		return i | buffer[(pos + 1)] & 0xFF;
	}

	/**
	 * The first byte is shifted in int arithmetic, so a set high bit gives a negative result;
	 * readLong shifts that sign away.
	 */
	private long readInt(byte[] buffer, int pos) {
		long l = (buffer[pos] & 0xFF) << 24;
		l += ((buffer[(pos + 1)] & 0xFF) << 16);
		l += ((buffer[(pos + 2)] & 0xFF) << 8);
		l += ((buffer[(pos + 3)] & 0xFF));
		return l;
	}

	public String getHost() {
		return this.host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return this.port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	private boolean isSendArtwork() {
		return this.sendArtwork;
	}

	public void setSendArtwork(boolean sendArtwork) {
		this.sendArtwork = sendArtwork;
	}

	private boolean isSendMetadata() {
		return this.sendMetadata;
	}

	public void setSendMetadata(boolean sendMetadata) {
		this.sendMetadata = sendMetadata;
	}

	@Override
	protected String getName() {
		return "AirPlay";
	}

	/**
	 * Splits on ';' and then '='; a part without exactly one '=' maps to null, so
	 * "RTP/AVP/UDP;server_port=6000" yields {RTP/AVP/UDP=null, server_port=6000}. A null input
	 * gives an empty map.
	 */
	private static Map<String, String> parseParams(String paramSt) {
		Map<String, String> params = new LinkedHashMap<>();
		if (paramSt != null) {
			String[] paramsSt = paramSt.split(";");

			for (int i = 0; i < paramsSt.length; i++) {
				String[] paramSt2 = paramsSt[i].split("=");
				if (paramSt2.length == 2) {
					params.put(paramSt2[0], paramSt2[1]);
				} else {
					params.put(paramSt2[0], null);
				}
			}
		}
		return params;
	}

	/**
	 * Clears per-session state; closing the control and timing sockets ends their worker threads,
	 * and packetCache and headers become null, so requests made afterwards fail with IOException.
	 */
	private void teardown() {
		this.aesIvEncoded = null;
		this.aesKeyEncoded = null;

		if (dacpServer != null) {
			try {
				dacpServer.unpublish(this.getConnection());
			} catch (Throwable t) {
				TalviRixUtils.log(
						Log.WARN, "Got exception while unpublishing via MDNS",
						t);
			}
		}

		if (rtspSocket != null) {
			try {
				if(rtspSocket.isConnected()) {
					// place a timeout in case the device needs some time to communicate
					final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
					final Future<?> future = executor.submit(new Callable<Object>() {
						@Override
						public Void call() throws IOException {
							request("TEARDOWN", null, null);
							return null;
						}
					});

					executor.schedule(new Runnable() {
						@Override
						public void run() {
							TalviRixUtils.log(Log.DEBUG, "Sink didn't reply to shutdown, force-close now!");
							future.cancel(true);
						}
					}, 5, TimeUnit.SECONDS);

					try {
						future.get();
					} catch (Exception e) {
						TalviRixUtils.log(Log.ERROR, "Failed to properly close connection due to exception!", e);
					} finally {
						executor.shutdown();
					}
				}
				// The socket is closed whether or not TEARDOWN got an answer.
				rtspSocket.close();
			} catch (Exception e) {
			}
			rtspSocket = null;
		}
		controlAddress = null;
		audioAddress = null;
		timingAddress = null;

		if (controlSocket != null) {
			controlSocket.close();
		}
		if (timingSocket != null) {
			timingSocket.close();
		}
		if (audioSocket != null) {
			audioSocket.close();
		}
		timingSocket = null;
		controlSocket = null;
		packetCache = null;
		this.headers = null;
		// Undoes the priority raise from openSession; both affect only the calling
		// thread.
		Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
	}

	private void sendArtworkIfEnabled(byte[] data) throws IOException {
		if (isSendArtwork()) {
			sendImage(data);
		}
	}

	/**
	 * Maps 1..100 linearly onto -29.7..0 dB: 50 gives 0.3*50-30 = -15.0, sent as "-15.000000".
	 * Zero, negative values and values above 100 all send -144.
	 */
	@Override
	protected void sendVolume(int volume) {
		double db;
		if (volume > 0)
			db = 0.3 * volume - 30;
		else
			db = -144;

		if (db < -30 || db > 0) {
			db = -144;
		}

		// Locale.ENGLISH makes the decimal separator a dot regardless of the device locale.
		@SuppressLint("DefaultLocale") String dbSt = new DecimalFormat("#0.000000", new DecimalFormatSymbols(Locale.ENGLISH)).format(db);
		try {
			sendRequest("SET_PARAMETER", "volume: " + dbSt + "\r\n", new HashMap<String, String>() {{
				put("Content-Type", "text/parameters");
			}}, false, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected int getStoredVolume() {
		// Same preference key that onVolumeChanged writes; 50 is the default before any change.
		return TalviRixApplication.getPreferences().getInt("deviceVolume" + getDeviceId(), 50);
	}

	/**
	 * Does nothing unless metadata sending is on; only non-null fields are added to the DMAP
	 * listing, which is stamped with the current rtpTime.
	 */
	protected void sendDmap(String title, String artist, String album)
			throws IOException {
		if (isSendMetadata()) {
			ListingItem track = new ListingItem();
			if (title != null)
				track.add(new ItemName(title));
			if (artist != null)
				track.add(new SongArtist(artist));
			if (album != null)
				track.add(new SongAlbum(album));

			final byte[] dmapPayload = DmapEncoder.encode(track, false);
			sendRequest("SET_PARAMETER", null,
					new HashMap<String, String>() {{
						put("Content-Type", "application/x-dmap-tagged");
						put("RTP-Info", "rtptime=" + rtpTime);
					}}, false,
					dmapPayload);
		}
	}

	@Override
	protected boolean supportsVolume() {
		return true;
	}

	private Map<String, String> request(String method, String content, Map<String, String> headers) throws IOException {
		return sendRequest(method, content, headers, false, null);
	}

	/**
	 * Synchronized because the streaming thread, the teardown executor and playback callbacks can
	 * all issue requests. The per-call headers map is changed in place: DACP-ID and Active-Remote
	 * are added, and on 401 an Authorization header. With no RTSP socket it returns an empty map
	 * without sending anything.
	 */
	private synchronized Map<String, String> sendRequest(String method, String content, Map<String, String> headers, boolean retry, byte[] binaryContent) throws IOException {
		if ( headers != null ) {
			headers.put("DACP-ID", dacpId);
			headers.put("Active-Remote", String.valueOf(activeRemoteId) );
		}

		Map<String, String> response = new LinkedHashMap<>();
		if ( rtspSocket != null ) {
			try {
				OutputStream outstream = rtspSocket.getOutputStream();
				OutputStreamWriter writer = new OutputStreamWriter(
						outstream, "ISO-8859-1");
				// Per-call headers override the shared ones; CSeq grows by one for every request
				// sent, retries included.
				Map<String, String> rtspHeaders = new HashMap<>(this.headers);
				rtspHeaders.put("CSeq", Integer.toString(++this.cseq));
				if (headers != null)
					rtspHeaders.putAll(headers);
				// Content-Length counts characters, which equals bytes because the writer uses
				// ISO-8859-1.
				if (content != null)
					rtspHeaders.put("Content-Length", Integer.toString(content
							.length()));
				else if (binaryContent != null)
					rtspHeaders.put("Content-Length",
							Integer.toString(binaryContent.length));

				String digestUri;
				// OPTIONS is addressed to "*"; every other method uses the session URI, which the
				// digest also hashes.
				if ("OPTIONS".equals(method)) {
					digestUri = "*";
				} else {
					digestUri = "rtsp://" + this.getHost() + "/" + sessionId;
				}
				writer.write(method + " " + digestUri + " RTSP/1.0\r\n");

				for (Map.Entry<String, String> e : rtspHeaders.entrySet()) {
					writer.write(e.getKey() + ": " + e.getValue() + "\r\n");
				}
				writer.write("\r\n");
				if (content != null)
					writer.write(content);
				writer.flush();
				// Binary bodies are written straight to the stream after the writer has flushed
				// the text headers.
				if (binaryContent != null) {
					outstream.write(binaryContent);
					outstream.flush();
				}

				BufferedReader reader = new BufferedReader(new InputStreamReader(
						rtspSocket.getInputStream(), "ISO-8859-1"));
				String header = reader.readLine();
				if (header == null || header.length() == 0) {
					throw new IOException("No response");
				} else {
					header = "" + header;
				}
				String key = null;
				for (String line; (line = reader.readLine()) != null; ) {
					if (line.length() <= 0) {
						break;
					}
					// A line starting with whitespace continues the previous header and is
					// appended to its value.
					if (key != null && Character.isWhitespace(line.charAt(0))) {
						String value = response.get(key);
						value = value + line;
						response.put(key, value);
					} else {
						int pos = line.indexOf(":");
						if (pos == -1) {
							TalviRixUtils.log(Log.ERROR, "Skipping bad response-header: " + line);
							continue;
						} else {
							key = line.substring(0, pos);
							String value = line.substring(pos + 1).trim();
							response.put(key, value);
						}
					}
				}

				if (header.startsWith("RTSP/1.0 453 ")) {
					throw new IOException("Sink " + this + " already in use");
				} else if (header.startsWith("RTSP/1.0 401")) {
					// Digest retry sequence: the first 401 adds a lowercase-hex Authorization and
					// retries; the second retries with uppercase hex; a third, with Authorization
					// present and authAttempts at 2, resets and throws. A missing password fails
					// at the first 401.
					this.setPasswordRequired(true);
                    if ( headers == null )
                        headers = new HashMap<>();
                    if ( this.getPassword() == null || headers == null || ( headers.containsKey("Authorization") && this.authAttempts > 1 ) ) {
                        reset();
                        throw new IOException("No or wrong password provided!");
                    }

					final Map<String, String> authParams = parseAuthParams(response.get("WWW-Authenticate"));
					if (authParams != null)
						headers.put("Authorization",
                                buildDigestHeader(authParams, this.getPassword(), method, digestUri, this.authAttempts > 0));
                    this.authAttempts++;
                    return this.sendRequest(method, content, headers, retry, binaryContent);
				} else if (header.contains("200 OK")
						|| (retry && header.startsWith("RTSP/1.0 400"))) {
					;
				} else {
					throw new IOException("Received \"" + header + "\"");
				}
			} catch (NullPointerException e) {
				throw new IOException(e);
			}
		}
		// Reached only after a request is accepted or when no socket exists, so a failed request
		// leaves authAttempts as it was.
		this.authAttempts = 0;
		return response;
	}

	/**
	 * Drops the scheme word, then splits on a quote, optional comma and space: for the value
	 * Digest realm="r", nonce="n" this gives realm=r and nonce=n after the trailing quote is
	 * stripped. An empty value throws StringIndexOutOfBoundsException, which yields null after
	 * logging and reporting.
	 */
	private Map<String, String> parseAuthParams(String authSt) {
		Map<String, String> res = new HashMap<>();

		try {
			String[] params = authSt.substring(authSt.indexOf(' ') + 1).replaceAll(
					"\r\n", " ").split("\",? ");
			for (String param : params) {
				String key = "", val = "";
				int c = param.indexOf("=\"");
				if (c > -1) {
					key = param.substring(0, c);
					val = param.substring(c + 2);
				} else if ((c = param.indexOf("=")) > -1) {
					key = param.substring(0, c);
					val = param.substring(c + 1);
				}
				if (val.charAt(val.length() - 1) == '\"')
					val = val.substring(0, val.length() - 1);
				res.put(key, val);
			}
		} catch (StringIndexOutOfBoundsException e) {
			res = null;
			Exception e2 = new Exception("Error in getAuthParams() for authString: " + authSt, e);
			TalviRixUtils.log(Log.ERROR, "Error in getAuthParams() for authString: " + authSt + ": " + e2);
			TalviRixUtils.reportException(e2);
		}

		return res;
	}

	protected InetSocketAddress getControlAddress() {
		return this.controlAddress;
	}

	protected InetSocketAddress getAudioAddress() {
		return this.audioAddress;
	}

	/**
	 * Standard digest without qop: HA1 = MD5(user:realm:password), HA2 = MD5(method:uri), response
	 * = MD5(HA1:nonce:HA2), with a fixed user name. The case flag changes the intermediate hashes
	 * as well, so it changes the response value itself.
	 */
	protected String buildDigestHeader(Map<String, String> authParams, String password, String method, String digestUri, boolean upperCase) {
		final String realm = authParams.get("realm");
		final String nonce = authParams.get("nonce");

		String ha1str = "iTunes:" + realm + ":" + password;
		String ha2str = method + ":" + digestUri;
		String ha1 = md5Hex(ha1str, upperCase);
		String ha2 = md5Hex(ha2str, upperCase);

		String responseStr = ha1 + ":" + nonce + ":" + ha2;
		String response = md5Hex(responseStr, upperCase);

		return "Digest username=\"iTunes\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", " + "uri=\"" + digestUri + "\", response=\"" + response + "\"";
	}

	@SuppressLint("DefaultLocale")
	protected String md5Hex(String message, boolean upperCase) {
		byte[] msgBytes;
		try {
			msgBytes = message.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			msgBytes = message.getBytes();
		}

		final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7',
				'8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
		MessageDigest md = null;
		String result = null;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(msgBytes);
			byte[] hash = md.digest();
			char buf[] = new char[32];
			for (int j = 0, i = 0; j < 16; j++) {
				int v = hash[j];
				buf[i++] = HEX_DIGITS[(v >>> 4) & 0x0F];
				buf[i++] = HEX_DIGITS[v & 0x0F];
			}

			result = new String(buf);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return upperCase ? result.toUpperCase() : result;
	}

	private void announce(String sdp, final String challenge) throws IOException {
		request("ANNOUNCE", sdp, new HashMap<String, String>() {{
            put("Content-Type", "application/sdp");
            put("Apple-Challenge", challenge);
        }});
	}

	/**
	 * Sent as a JPEG SET_PARAMETER body stamped with the current rtpTime; callers reach it through
	 * sendArtworkIfEnabled.
	 */
	private void sendImage(byte[] img) throws IOException {
		sendRequest("SET_PARAMETER", null,
				new HashMap<String, String>() {{
					put("Content-Type", "image/jpeg");
					put("RTP-Info", "rtptime=" + rtpTime);
				}}, false,
				img);
	}

	/**
	 * Offers the local control and timing ports, then takes the receiver's audio, control and
	 * timing ports from its Transport reply; timing falls back to event_port. A missing
	 * server_port or control_port makes Integer.parseInt throw NumberFormatException.
	 */
	@SuppressLint("DefaultLocale")
	private void setupTransport(int localControlPort, int localTimingPort) throws IOException {
		final String transport = "RTP/AVP/UDP;unicast;interleaved=0-1;mode=record;control_port=" + localControlPort + ";timing_port=" + localTimingPort;
		Map<String, String> res = request("SETUP", null, new HashMap<String, String>() {{
			put("Transport", transport);
		}});
		// From here on every request carries the Session header through the shared headers map.
		this.headers.put("Session", res.get("Session"));
		Map<String, String> resp = parseParams(res.get("Transport"));
		this.audioAddress = new InetSocketAddress(this.getHost(),
				Integer.parseInt(resp.get("server_port")));
		if (resp.containsKey("timing_port")) {
			this.timingAddress = new InetSocketAddress(this.getHost(),
					Integer.parseInt(resp.get("timing_port")));
		} else
			this.timingAddress = new InetSocketAddress(this.getHost(),
					Integer.parseInt(resp.get("event_port")));

		this.controlAddress = new InetSocketAddress(this.getHost(),
				Integer.parseInt(resp.get("control_port")));
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	private boolean isEncrypted() {
		return this.encrypted;
	}

	/**
	 * Opening the session is the availability check: an IOException means unavailable, while
	 * runtime exceptions such as the port failure in openSession propagate.
	 */
	@Override
	protected boolean isAvailable() {
		try {
			openSession();
			this.encoder = new AlacEncoder();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Stops playback and releases the encoder first, logging any failure, and then always runs
	 * teardown.
	 */
	@Override
	protected void stop() {
		try {
			try {
				if (playback != null) {
					playback.stop();
				} else {
					TalviRixUtils.log(Log.ERROR, "Cannot stop playback because stream is not initialized!");
				}
			} catch (IOException e2) {
				e2.printStackTrace();
			}

			if (encoder != null) {
				encoder.release();
				encoder = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// finally disconnect
		teardown();
	}

	@Override
	protected long getVolumeSteps() {
		// Thirty steps, matching the 30 dB span that sendVolume and onVolumeChanged map volume
		// onto.
		return 30l;
	}

	@Override
	protected void seekPlayback(final int position) {
		// FLUSH carries the current seqNum and rtpTime so the receiver drops what it buffered
		// before the seek.
		if (playback != null) {
			try {
				// flush buffer
				request("FLUSH", null, new HashMap<String, String>() {{
					put("RTP-Info", "seq=" + seqNum + ";rtptime=" + rtpTime);
				}});

				playback.seek(position);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	@Override
	public String getSinkType() {
		return SINK_PREFIX;
	}

	@Override
	protected boolean playTrack(Document track, SinkCallback callback) {
		// NORMAL or any other setting maps to 0, HIGH to 1 and EXTREME to 2.
		int quality = 0;
		switch (AudioPrefs.getPlaybackQuality()) {
			case HIGH:
				quality = 1;
				break;
			case EXTREME:
				quality = 2;
				break;
		}

		TalviRixUtils.log(Log.DEBUG, "Loading track in quality " + quality);
		try {
			SeekableInputStream stream = this.getConnection().getTrackManager()
					.openTrack(track, quality);

			// Metadata and artwork are sent before the new stream is attached, using the first
			// module's name as artist and the first cover image.
			if (isSendMetadata()) {
				sendDmap(track.name, track.modules[0].name, track.bundle.name);
			}
			if (isSendArtwork() && track.bundle.covers != null) {
				sendArtworkIfEnabled(getConnection().getTrackManager().getImage(track.bundle.covers.images[0].fileId));
			}

			// The controller is created once and kept; later tracks only replace its stream.
			if (playback == null) {
				createPlayback();
			}
			playback.setStream(new OggDecodingInputStream(stream));

			// Failures call onFailure and return false; only the listed checked exceptions are
			// caught.
			callback.onSuccess();

			return true;
		} catch (InterruptedException | IOException e) {
			e.printStackTrace();
			callback.onFailure();
		}
		return false;
	}

	private void createPlayback() {
		playback = new PlaybackController(new PlaybackController.PlaybackListener() {

			private void reportProgress(long startPosition, long duration) {
				if (isSendMetadata()) {
					try {
						// With rtpTime 400000, startPosition 100000 and duration 50000 this sends
						// "300000/400000/350000": the middle value is always rtpTime itself.
						long progressPos = rtpTime - startPosition;
						long progressDur = progressPos + duration;
						final String progressSt = progressPos + "/"
								+ (progressPos + startPosition) + "/"
								+ progressDur;
						sendRequest("SET_PARAMETER", "progress: "
								+ progressSt + "\r\n",
								new HashMap<String, String>() {{
									put("Content-Type", "text/parameters");
								}}, false, null);
					} catch (IOException e2) {
						e2.printStackTrace();
					}
				}
			}

			@Override
			public void onData(byte[] buffer, int length) {
				try {
					// The whole buffer is encoded and sent; the length argument is not passed on.
					sendAudio(buffer);
				} catch (IOException e) {
					TalviRixUtils.log(Log.ERROR,
							"Got exception!",
							e);
				}
			}

			@Override
			public void onProgress(long running, long startPosition, long duration) {
				// The reported position trails the running time by 2000 ms and never goes below
				// zero.
				updatePosition((int) Math.max(0, running - 2000));
				reportProgress(startPosition, duration);
			}

			@Override
			public void onEnd() {
				onEndOfTrack();
			}

			@Override
			public void onPause() throws IOException {
				// flush buffer
				request("FLUSH", null, new HashMap<String, String>() {{
					put("RTP-Info", "seq=" + seqNum + ";rtptime=" + rtpTime);
				}});
				setPlayStatus(2);
			}

			@Override
			public void onPlay() {
				// The next sync packet after resuming carries the 0x90 first byte.
				markerPending = true;
				setPlayStatus(1);
			}
		});
	}

	@Override
	protected void pausePlayback(SinkCallback callback) {
		// onSuccess is called even when no playback exists yet; only an IOException from pause
		// reports failure.
		try {
			if (playback != null) {
				playback.pause();
			} else {
				TalviRixUtils.log(Log.ERROR, "Cannot pause playback because stream is not initialized!");
			}
			callback.onSuccess();
		} catch (IOException e) {
			TalviRixUtils.log(Log.ERROR, "Could not pause playback!", e);
			callback.onFailure();
		}
	}

	@Override
	protected void startPlayback(SinkCallback callback) {
		try {
			if (playback != null) {
				playback.play();
			} else {
				TalviRixUtils.log(Log.ERROR, "Cannot start playback because stream is not initialized!");
			}
			callback.onSuccess();
		} catch (IOException e) {
			TalviRixUtils.log(Log.ERROR, "Could not start playback!", e);
			callback.onFailure();
		}
	}

	public long getClientId() { return this.activeRemoteId; }

	/**
	 * Inverse of sendVolume: the dB value is clamped to -30..0 and scaled, so -15 dB becomes -50 +
	 * 100 = 50, -30 becomes 0 and 0 becomes 100.
	 */
	public void onVolumeChanged(double volume) {
		TalviRixUtils.log(Log.DEBUG, "Updating volume from receiver: " + volume);

		// map -30..0 dB onto 0..100
		int currentVolume = (int) (Math.min(0.0, Math.max(-30.0, volume)) / 30.0 * 100.0) + 100;

		TalviRixApplication.getPreferences().edit().putInt("deviceVolume" + getDeviceId(), currentVolume).commit();
		getConnection().notifyVolumeChanged();
	}
}
