package com.norlenor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Runs the MIDlet in MicroEmulator (headless, or in its window with -Dphone.window=true) and
 * takes commands on standard input, one a line; each answer is one line starting with "@@ ".
 * key N | press N | release N: key events on the canvas, as the device sends them.
 * get PATH: a value reached from NorlenorCanvas through fields and methods taking no argument or
 * one int ("mode", "form.alert.bodyInput.getText()", "modeStack.elementAt(0)"); a path starting
 * with a class name starts at its statics.
 * set PATH VALUE: sets an int, boolean or String field at the end of PATH.
 */
public final class PhoneDriver {

	private static ClassLoader loader;
	private static Object canvas;

	public static void main(String[] args) throws Exception {
		String[] emulatorArgs = { "--rms", "file", "--resizableDevice", "240", "320", "com.norlenor.Norlenor" };
		if (Boolean.getBoolean("phone.window")) {
			new Thread(() -> org.microemu.app.Main.main(emulatorArgs)).start();
		} else {
			new Thread(() -> org.microemu.app.Headless.main(emulatorArgs)).start();
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = in.readLine()) != null;) {
			String answer;
			try {
				answer = String.valueOf(run(line.trim().split(" ", 3)));
			} catch (Throwable e) {
				answer = "error: " + e;
			}
			System.out.println("@@ " + answer.replace('\n', '|'));
			System.out.flush();
		}
		System.exit(0);
	}

	private static Object run(String[] cmd) throws Exception {
		switch (cmd[0]) {
		case "ready":
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet == null || canvas == null && load(midlet) == null) {
				return false;
			}
			return true;
		case "key":
			keyEvent("keyPressed", Integer.parseInt(cmd[1]));
			return keyEvent("keyReleased", Integer.parseInt(cmd[1]));
		case "press":
			return keyEvent("keyPressed", Integer.parseInt(cmd[1]));
		case "release":
			return keyEvent("keyReleased", Integer.parseInt(cmd[1]));
		case "card":
			// a card as the radio stores it: name;label;address
			String[] card = (cmd.length > 2 ? cmd[1] + " " + cmd[2] : cmd[1]).split(";", 3);
			Object store = eval("account.getProfileStore()");
			Object item = loader.loadClass("com.norlenor.RecordStoreUtil")
					.getConstructor(String.class, String.class, String.class, java.util.Date.class)
					.newInstance(card[0], card[1], card[2], new java.util.Date());
			store.getClass().getMethod("addContact", item.getClass()).invoke(store, item);
			return "ok";
		case "get":
			return eval(cmd[1]);
		case "set":
			int dot = cmd[1].lastIndexOf('.');
			String prefix = dot < 0 ? "" : cmd[1].substring(0, dot);
			Object owner = prefix.isEmpty() ? host() : eval(prefix);
			Class<?> ownerType = owner != null ? owner.getClass() : loader.loadClass("com.norlenor." + prefix);
			Field field = field(ownerType, cmd[1].substring(dot + 1));
			Class<?> type = field.getType();
			field.set(owner, type == int.class ? Integer.valueOf(cmd[2]) : type == boolean.class ? Boolean.valueOf(cmd[2]) : cmd[2]);
			return "ok";
		default:
			throw new IllegalArgumentException(cmd[0]);
		}
	}

	private static Object load(MIDlet midlet) throws Exception {
		loader = midlet.getClass().getClassLoader();
		return canvas = loader.loadClass("com.norlenor.GameApp").getField("canvas").get(null);
	}

	private static Object host() throws Exception {
		return field(canvas.getClass(), "host").get(canvas);
	}

	private static Object keyEvent(String name, int key) throws Exception {
		Method m = canvas.getClass().getDeclaredMethod(name, int.class);
		m.setAccessible(true);
		m.invoke(canvas, key);
		return "ok";
	}

	private static Object eval(String path) throws Exception {
		String[] parts = path.split("\\.");
		Object value = host();
		Class<?> type = value.getClass();
		int first = 0;
		if (Character.isUpperCase(parts[0].charAt(0))) {
			type = loader.loadClass("com.norlenor." + parts[0]);
			value = null;
			first = 1;
		}
		for (int i = first; i < parts.length; i++) {
			if (i > first) {
				if (value == null) {
					return null;
				}
				type = value.getClass();
			}
			int paren = parts[i].indexOf('(');
			if (paren > 0) {
				String arg = parts[i].substring(paren + 1, parts[i].length() - 1);
				Method m = method(type, parts[i].substring(0, paren), arg.isEmpty() ? 0 : 1);
				value = arg.isEmpty() ? m.invoke(value) : m.invoke(value, Integer.valueOf(arg));
			} else {
				value = field(type, parts[i]).get(value);
			}
		}
		return value;
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	private static Method method(Class<?> type, String name, int args) throws NoSuchMethodException {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args
						&& (args == 0 || m.getParameterTypes()[0] == int.class)) {
					m.setAccessible(true);
					return m;
				}
			}
		}
		throw new NoSuchMethodException(name);
	}
}
