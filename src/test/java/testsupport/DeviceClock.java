package testsupport;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.robolectric.internal.bytecode.ClassDetails;
import org.robolectric.internal.bytecode.ClassInstrumentor;
import org.robolectric.internal.bytecode.ClassNodeProvider;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.time.Duration;
import java.util.TimerTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's wall clock for the start. Robolectric moves the device's clock (SystemClock, Handler and timer
 * delays) only as the main looper's time is advanced, but the app's own classes read the JVM's clock for the time of
 * day (System.currentTimeMillis(), new Date()), so minutes waited on the device never passed for them. Run with
 * {@link Runner}, those reads in the app's classes give the time the start began plus the device time since.
 */
public final class DeviceClock {

	/** The app's own packages and its web view's Date (the page engine's), whose time-of-day reads follow the device's clock. */
	private static final String[] APP = {"com.valvora.", "com.tordenex.", "com.taldatra.", "app.", "org.htmlunit.corejs.javascript.NativeDate"};

	private static long offset = Long.MIN_VALUE;

	/** A display's frame time. */
	private static final long FRAME = 16;

	private DeviceClock() {
	}

	/** What the app's System.currentTimeMillis() and new Date() read under the start. */
	public static synchronized long now() {
		if (offset == Long.MIN_VALUE) {
			offset = System.currentTimeMillis() - SystemClock.uptimeMillis();
		}
		return offset + SystemClock.uptimeMillis();
	}

	/**
	 * The device's time passes: the display draws a frame every 16 ms as the clock moves on, as on a device, so what a
	 * timer's tick starts (a progress bar's animation) is drawn before the next tick starts it anew.
	 */
	public static void pass(long millis) {
		for (long t = 0; t < millis; t += FRAME) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(FRAME, millis - t)));
		}
	}

	/** The app's java.util.Timer (made with new Timer()) under Runner: its tasks run on the main looper as the device's time passes. */
	public static final class Timer extends java.util.Timer {

		private final Handler handler = new Handler(Looper.getMainLooper());

		public Timer() {
			super(true);
		}

		@Override
		public void schedule(TimerTask task, long delay) {
			schedule(task, delay, -1);
		}

		@Override
		public void schedule(TimerTask task, long delay, long period) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (period >= 0) {
						handler.postDelayed(this, period);
					}
					task.run();
				}
			}, delay);
		}

		@Override
		public void scheduleAtFixedRate(TimerTask task, long delay, long period) {
			schedule(task, delay, period);
		}

		@Override
		public void cancel() {
			handler.removeCallbacksAndMessages(null);
			super.cancel();
		}
	}

	/** AppTestRunner, with the app's classes reading the device's clock. */
	public static final class Runner extends AppTestRunner {

		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass, injector().bind(ClassInstrumentor.class, new Reader()).build());
		}

		/** The app's classes come through the instrumentor (which changes only their clock reads and timers). */
		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			InstrumentationConfiguration.Builder builder = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
			for (String name : APP) {
				builder.addInstrumentedPackage(name);
			}
			return builder.build();
		}
	}

	/** Points the app classes' System.currentTimeMillis() and new Date() at now(), their new Timer() at Timer; other classes as Robolectric does. */
	private static final class Reader extends ClassInstrumentor {

		@Override
		public byte[] instrument(ClassDetails details, InstrumentationConfiguration config, ClassNodeProvider provider) {
			boolean app = false;
			for (String name : APP) {
				app |= details.getName().startsWith(name);
			}
			if (!app) {
				return super.instrument(details, config, provider);
			}
			ClassReader reader = new ClassReader(details.getClassBytes());
			ClassNode node = new ClassNode();
			reader.accept(node, 0);
			boolean changed = false;
			for (MethodNode method : node.methods) {
				for (AbstractInsnNode insn : method.instructions.toArray()) {
					if (insn.getOpcode() == Opcodes.NEW && ((TypeInsnNode) insn).desc.equals("java/util/Timer")) {
						((TypeInsnNode) insn).desc = "testsupport/DeviceClock$Timer";
					}
					if (!(insn instanceof MethodInsnNode)) {
						continue;
					}
					MethodInsnNode call = (MethodInsnNode) insn;
					if (call.owner.equals("java/lang/System") && call.name.equals("currentTimeMillis")) {
						call.owner = "testsupport/DeviceClock";
						call.name = "now";
						changed = true;
					} else if (call.getOpcode() == Opcodes.INVOKESPECIAL && call.owner.equals("java/util/Date") && call.name.equals("<init>") && call.desc.equals("()V")) {
						method.instructions.insertBefore(call, new MethodInsnNode(Opcodes.INVOKESTATIC, "testsupport/DeviceClock", "now", "()J", false));
						call.desc = "(J)V";
						changed = true;
					} else if (call.getOpcode() == Opcodes.INVOKESPECIAL && call.owner.equals("java/util/Timer") && call.name.equals("<init>")) {
						call.owner = "testsupport/DeviceClock$Timer";
						changed = true;
					}
				}
			}
			if (!changed) {
				return details.getClassBytes();
			}
			ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
			node.accept(writer);
			return writer.toByteArray();
		}
	}
}
