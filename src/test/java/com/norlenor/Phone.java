package com.norlenor;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import servicestub.WebService;

/**
 * One phone: the MIDlet in its own MicroEmulator JVM (PhoneDriver), with the web service
 * stand-in as its HTTP proxy and BlueCove's emulator as its radio. The stand-in and the radio are
 * started once for the whole test run.
 */
final class Phone implements AutoCloseable {

	static final int LEFT = -6, RIGHT = -7, UP = -1, DOWN = -2, FIRE = -5;
	static final String[] KEYPAD = { " -+", "", "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz" };

	static WebService service;
	static int servicePort;
	static int radioPort;

	private final Process process;
	private final Writer commands;
	private final BufferedReader answers;

	static synchronized void startServices() throws Exception {
		if (service == null) {
			service = new WebService(new File("stubs/service"));
			servicePort = service.start(0);
			radioPort = freePort();
			com.intel.bluetooth.emu.EmuServer.main(new String[] { "--port", String.valueOf(radioPort) });
		}
	}

	/**
	 * A phone keeping its record stores in HOME, reaching the web service through PROXYPORT, with
	 * the radio or with none (a port where no radio answers).
	 */
	Phone(File home, int proxyPort, boolean radio) throws Exception {
		startServices();
		if (proxyPort == 0) {
			proxyPort = servicePort;
		}
		List<String> cmd = Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true",
				"-Dsun.reflect.inflationThreshold=2147483647", "-Duser.home=" + home,
				"-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + proxyPort, "-Dbluecove.stack=emulator",
				"-Dbluecove.emu.rmiRegistryPort=" + (radio ? radioPort : freePort()), PhoneDriver.class.getName());
		process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		commands = new OutputStreamWriter(process.getOutputStream(), "UTF-8");
		answers = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		waitFor("ready", "true", 20000);
	}

	Phone() throws Exception {
		this(newHome(), 0, true);
	}

	Phone(File home, int proxyPort, boolean radio, String login) throws Exception {
		this(home, proxyPort, radio);
		logIn(login);
	}

	/** A new phone, logged in as LOGIN and moved to the main screen. */
	static Phone onMainScreen(String login) throws Exception {
		Phone phone = new Phone(newHome(), 0, true, login);
		phone.toMainScreen();
		return phone;
	}

	static File newHome() throws IOException {
		return Files.createTempDirectory("phone").toFile();
	}

	static int freePort() throws IOException {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	synchronized String call(String command) throws IOException {
		commands.write(command + "\n");
		commands.flush();
		for (String line; (line = answers.readLine()) != null;) {
			if (line.startsWith("@@ ")) {
				return line.substring(3);
			}
		}
		return "ended";
	}

	String get(String path) throws IOException {
		return call("get " + path);
	}

	void set(String path, Object value) throws IOException {
		call("set " + path + " " + value);
	}

	void key(int... keys) throws Exception {
		for (int k : keys) {
			call("key " + k);
			Thread.sleep(150);
		}
	}

	/** Multi-tap text: a letter's digit pressed once per step; a pause before reusing a digit. */
	void type(String text) throws Exception {
		int last = -1;
		for (char c : text.toCharArray()) {
			for (int digit = 0; digit < KEYPAD.length; digit++) {
				int steps = KEYPAD[digit].indexOf(c) + 1;
				if (steps > 0 && digit == last) {
					Thread.sleep(1100);
				}
				for (int i = 0; i < steps; i++) {
					call("key " + ('0' + digit));
					last = digit;
				}
			}
		}
	}

	/** Polls PATH until it reads EXPECTED; fails with the last value after the time. */
	String waitFor(String path, String expected, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		String value;
		while (!(value = call(path.equals("ready") ? "ready" : "get " + path)).equals(expected)) {
			if (System.currentTimeMillis() > end) {
				fail(path + " is " + value + ", expected " + expected);
			}
			Thread.sleep(100);
		}
		return value;
	}

	int mode() throws IOException {
		return Integer.parseInt(get("mode"));
	}

	/** Waits until the screen of MODE is built (setMode clears pendingMode when done). */
	void waitForMode(int mode) throws Exception {
		waitFor("mode", String.valueOf(mode), 20000);
		waitFor("pendingMode", "-1", 20000);
	}

	void waitForNoAlert() throws Exception {
		waitFor("form.alert", "null", 20000);
	}

	void logIn(String login) throws Exception {
		logIn(login, "secret");
	}

	/** First start, English, log in as LOGIN: ends on the trial-ended screen (25). */
	void logIn(String login, String password) throws Exception {
		waitForMode(18);
		key(UP, UP, FIRE);
		waitForMode(10);
		enter(login, password);
		waitForMode(25);
	}

	/** On the login screen: both fields, then the left key. */
	void enter(String login, String password) throws Exception {
		type(login);
		key(DOWN, DOWN);
		type(password);
		key(LEFT);
	}

	/** The right soft key opens the menu; ITEM counts from its bottom entry (1). */
	void menu(int item) throws Exception {
		key(RIGHT);
		for (int i = 0; i < item; i++) {
			key(UP);
		}
		key(FIRE);
	}

	/** A text of the current screen, by its place. */
	String text(int index) throws IOException {
		return get("form.body.children.elementAt(0).children.elementAt(" + index + ").getText()");
	}

	String alert() throws IOException {
		return get("form.alert.titleInput.getText()") + ": " + get("form.alert.bodyInput.getText()");
	}

	/** Behind the licence check: the main screen, as the tries of the jobs behind it begin. */
	void toMainScreen() throws Exception {
		set("pendingMode", 1);
		waitForMode(1);
	}

	@Override
	public void close() {
		process.destroyForcibly();
	}
}
