/*
 * Offers the Java Sound service-provider interface one mixer whose only line type is a
 * `SourceDataLine`. Both the mixer and the lines are dynamic proxies dispatching on method name. A
 * line's `write` sleeps as long as the bytes would take to play at the line's format, then reports
 * them all written. Calls not handled fall to `defaultValue`: identity for equals and hashCode,
 * otherwise zero, false or null by return type.
 */
package z.playw.kakuro;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A mixer for machines without a sound card (CI): its lines take the sound
 * that MicroEmulator's MIDI players make, at the pace of playing it, and
 * discard it, so that the players open as they do on a phone.
 */
public class SilentMixerProvider extends MixerProvider {
	/**
	 * The empty body makes an anonymous subclass, because `Mixer.Info`'s constructor is protected.
	 */
	private static final Mixer.Info INFO = new Mixer.Info("Silent", "tests", "discards sound", "1") {
	};

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] {INFO};
	}

	public Mixer getMixer(Mixer.Info info) {
		InvocationHandler mixer = (proxy, method, args) -> {
			switch (method.getName()) {
			case "getMixerInfo":
				return INFO;
			case "getSourceLineInfo":
				// Only the no-argument form lists a `SourceDataLine`; the overload filtered by a
				// `Line.Info` returns none.
				return args == null ? new Line.Info[] {new Line.Info(SourceDataLine.class)} : new Line.Info[0];
			case "getTargetLineInfo":
			case "getSourceLines":
			case "getTargetLines":
				// One branch serves three methods, picking the empty array type by return type:
				// `getTargetLineInfo` returns `Line.Info[]`, the other two `Line[]`.
				return method.getReturnType() == Line.Info[].class ? new Line.Info[0] : new Line[0];
			case "isLineSupported":
				return ((Line.Info) args[0]).getLineClass() == SourceDataLine.class;
			case "getLine":
				// The requested info is ignored; each call builds a new line with its own format.
				return line();
			default:
				return defaultValue(proxy, method.getName(), method.getReturnType(), args);
			}
		};
		return (Mixer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Mixer.class}, mixer);
	}

	private static SourceDataLine line() {
		// A one-element array so the handler can replace the format. The default is 44.1 kHz,
		// 16-bit stereo, which is 4 bytes per frame.
		AudioFormat[] format = {new AudioFormat(44100, 16, 2, true, false)};
		InvocationHandler line = (proxy, method, args) -> {
			switch (method.getName()) {
			case "open":
				// `open` with no arguments keeps the current format.
				if (args != null && args.length > 0) {
					format[0] = (AudioFormat) args[0];
				}
				return null;
			case "getFormat":
				return format[0];
			case "getLineInfo":
				return new Line.Info(SourceDataLine.class);
			case "getControls":
				return new Control[0];
			case "getBufferSize":
			case "available":
				// The buffer always reports 4096 bytes free, so writers never wait on `available`.
				return 4096;
			case "write":
				int length = (Integer) args[2];
				// Seconds = bytes / (frame size × frame rate). For example, 4096 bytes at 4 ×
				// 44100 bytes per second sleeps 23 ms, after truncation.
				Thread.sleep((long) (1000L * length / (format[0].getFrameSize() * format[0].getFrameRate())));
				return length;
			default:
				return defaultValue(proxy, method.getName(), method.getReturnType(), args);
			}
		};
		return (SourceDataLine) Proxy.newProxyInstance(SilentMixerProvider.class.getClassLoader(),
				new Class<?>[] {SourceDataLine.class}, line);
	}

	private static Object defaultValue(Object proxy, String name, Class<?> type, Object[] args) {
		if (name.equals("equals")) {
			return proxy == args[0];
		}
		if (name.equals("hashCode")) {
			return System.identityHashCode(proxy);
		}
		if (name.equals("toString")) {
			return "silent line";
		}
		if (type == boolean.class) {
			return false;
		}
		if (type == int.class) {
			return 0;
		}
		if (type == long.class) {
			return 0L;
		}
		if (type == float.class) {
			return 0f;
		}
		// Every other object return type, and void, gets null.
		return null;
	}
}
