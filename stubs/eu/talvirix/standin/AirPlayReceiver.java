/*
 * Stand-in for an AirPlay receiver (a speaker on the LAN), written for this project from what
 * AirPlayDiscovery reads: on a DNS-SD responder of its own (JmDNS, on DNSSDEmbedded.address()) it
 * advertises "_raop._tcp" as "<id>@<name>", <id> being 12 hex digits like a MAC address, with a TXT
 * record of the given flags (e.g. am, pk, et, md) and pw=true when it has a password.
 * Its audio side is RtspReceiver, on the given port (0: any free one); with "pk" it is an Apple TV
 * that pairs by PIN.
 * Run: java -cp ... eu.talvirix.standin.AirPlayReceiver <name> <port> [<password>|-] [key=value ...]
 * then each line typed is a DACP command sent to the app (e.g. nextitem, playpause,
 * setproperty?dmcp.device-volume=-15).
 */
package eu.talvirix.standin;

import com.apple.dnssd.DNSSDEmbedded;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class AirPlayReceiver {
	private final String id = String.format("%012X", new SecureRandom().nextLong() & 0xFFFFFFFFFFFFL);
	private final String name;
	private final int port;
	private final String password;
	private final Map<String, String> flags;
	private JmDNS responder;
	private RtspReceiver rtsp;

	public AirPlayReceiver(String name, int port, String password, Map<String, String> flags) {
		this.name = name;
		this.port = port;
		this.password = password;
		this.flags = flags;
	}

	/** The advertised name, which the app lists the receiver under. */
	public String getServiceName() {
		return id + "@" + name;
	}

	public synchronized void start() throws IOException {
		Map<String, String> txt = new LinkedHashMap<String, String>(flags);
		txt.put("pw", String.valueOf(password != null));
		rtsp = new RtspReceiver(DNSSDEmbedded.address(), port, password, flags.containsKey("pk"));
		responder = JmDNS.create(DNSSDEmbedded.address(), id.toLowerCase(Locale.ROOT));
		responder.registerService(ServiceInfo.create("_raop._tcp.local.", getServiceName(), rtsp.getPort(), 0, 0, txt));
	}

	/** Withdraws the service (the responder says goodbye) and stops the responder. */
	public synchronized void stop() throws IOException {
		if (responder != null) {
			responder.close();
			responder = null;
			rtsp.close();
		}
	}

	/** What the audio side was sent: its recording, text, cover, volume, PIN. */
	public RtspReceiver getRtsp() {
		return rtsp;
	}

	/** Presses a remote button (a DACP command) for the last RTSP session; returns the HTTP status. */
	public int dacp(String command) throws IOException {
		return rtsp.sendDacp(responder, command);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: AirPlayReceiver <name> <port> [<password>|-] [key=value ...]");
			System.exit(2);
		}
		Map<String, String> flags = new LinkedHashMap<String, String>();
		for (int i = 3; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			flags.put(pair[0], pair.length > 1 ? pair[1] : "");
		}
		String password = args.length > 2 && !"-".equals(args[2]) ? args[2] : null;
		final AirPlayReceiver receiver = new AirPlayReceiver(args[0], Integer.parseInt(args[1]), password, flags);
		receiver.start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				try {
					receiver.stop();
				} catch (IOException ignored) {
				}
			}
		});
		System.out.println("Advertising " + receiver.getServiceName() + " on port " + receiver.getRtsp().getPort());
		java.io.BufferedReader console = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
		for (String line; (line = console.readLine()) != null; ) {
			try {
				System.out.println("DACP " + line.trim() + ": " + receiver.dacp(line.trim()));
			} catch (IOException e) {
				System.out.println("DACP " + line.trim() + ": " + e.getMessage());
			}
		}
		Thread.sleep(Long.MAX_VALUE);
	}
}
