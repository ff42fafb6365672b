import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/* The tests' sound device: it takes the clips the emulator's players open and keeps, for each clip started, its
   length in frames, so that a test can tell which sound played. Registered as a Java Sound mixer provider for the
   tests, and made the default for clips by the javax.sound.sampled.Clip property in the pom. */
public final class SilentMixer extends MixerProvider {

	/**
	 * Vector's methods are synchronized, as clips start on the game's threads. Lengths are kept as
	 * Long and collect for the whole JVM.
	 */
	static final Vector started = new Vector();
	/**
	 * Anonymous subclass, as Mixer.Info's constructor is protected.
	 */
	private static final Mixer.Info INFO = new Mixer.Info("Silent", "tests", "plays nothing", "1") {
	};

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] {INFO};
	}

	public Mixer getMixer(Mixer.Info info) {
		// A new proxy on every call; its frames array stays unused.
		return (Mixer) proxy(Mixer.class, new long[1]);
	}

	/**
	 * Each proxy has its own frames[0]: the length its clip was last opened with.
	 */
	private static Object proxy(Class type, long[] frames) {
		return Proxy.newProxyInstance(SilentMixer.class.getClassLoader(), new Class[] {type}, new InvocationHandler() {
			public Object invoke(Object self, Method method, Object[] args) {
				String name = method.getName();
				if (name.equals("getMixerInfo"))
					return INFO;
				if (name.equals("isLineSupported"))
					return Boolean.valueOf(((Line.Info) args[0]).getLineClass() == Clip.class);
				if (name.equals("getLine"))
					return proxy(Clip.class, new long[1]);
				// args is null for methods without parameters; opens with other arguments keep the
				// earlier length.
				if (name.equals("open") && args != null && args[0] instanceof AudioInputStream)
					frames[0] = ((AudioInputStream) args[0]).getFrameLength();
				if (name.equals("start")) {
					started.addElement(new Long(frames[0]));
					System.out.println("clip of " + frames[0] + " frames started");
				}
				// Identity-based, so proxies behave in sets and maps.
				if (name.equals("hashCode"))
					return new Integer(System.identityHashCode(self));
				if (name.equals("equals"))
					return Boolean.valueOf(self == args[0]);
				// Other methods give false, zero, an empty array or null, so calls such as
				// isRunning do not throw.
				Class result = method.getReturnType();
				if (result == boolean.class)
					return Boolean.FALSE;
				if (result == int.class || result == long.class || result == float.class)
					return result == int.class ? (Object) new Integer(0) : result == long.class ? (Object) new Long(0) : new Float(0);
				if (result.isArray())
					return java.lang.reflect.Array.newInstance(result.getComponentType(), 0);
				return null;
			}
		});
	}
}
