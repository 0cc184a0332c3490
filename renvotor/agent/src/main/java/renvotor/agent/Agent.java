/*
 * Java agent that measures the game from inside its JVM. At startup it registers a class
 * transformer that adds a counter increment at the start of the static buffer-swap method of LWJGL
 * 3 or LWJGL 2. The counter is an AtomicLong kept in the system properties. A daemon thread wakes
 * every period, reads the counter, heap usage, process CPU load and total GC time, and writes one
 * line to the process's raw stdout. Any failure in setup, sampling or transforming is swallowed,
 * so the measurements stop or the class stays unchanged while the game keeps running.
 */
package renvotor.agent;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Заміри продуктивності всередині JVM гри ({@code -javaagent}, див. {@code Perf.agent()}).
 * Раз на {@link #PERIOD_MS} друкує один рядок
 * {@code [TCLPERF] fps=.. heapUsed=.. heapMax=.. cpu=.. gcMs=..} у справжній stdout процесу:
 * гра підміняє {@code System.out} своїм логером, і той додав би префікс.
 * Кадри рахуються на вході в {@code GLFW.glfwSwapBuffers} (LWJGL 3) та
 * {@code Display.update(Z)} (LWJGL 2); без них fps=-1.
 * Java 8: старі версії гри запускаються на ній.
 */
public final class Agent {

    /**
     * The fps value divides by the measured nanoTime gap, not by this constant, so a late wake-up
     * does not skew it.
     */
    static final long PERIOD_MS = 2000;

    /** Лічильник кадрів лежить у властивостях системи: їх бачить кожен завантажувач і модуль. */
    static final String KEY = "renvotor.perf.frames";

    private Agent() {}

    public static void premain(String args, Instrumentation inst) {
        try {
            final AtomicLong frames = new AtomicLong();
            // The counter is stored before the transformer is registered. The injected code also
            // checks instanceof AtomicLong, so a missing or replaced property only stops the
            // counting.
            System.getProperties().put(KEY, frames);
            // This transformer is not retransform-capable, so it only sees classes defined after
            // this point. premain runs before the game loads LWJGL.
            inst.addTransformer(new Frames());
            Thread t = new Thread(new Runnable() {
                @Override public void run() { sample(frames); }
            }, "renvotor-perf");
            // A daemon thread, so the sampler never keeps the JVM alive after the game exits.
            t.setDaemon(true);
            t.start();
        } catch (Throwable ignored) {
            // гра важливіша за заміри
        }
    }

    private static void sample(AtomicLong frames) {
        try {
            // Writes to file descriptor 1 directly, which bypasses whatever System.out the game
            // installs later.
            OutputStream out = new FileOutputStream(FileDescriptor.out);
            Method cpu = cpuGetter();
            // GC time is read once before the loop, so the first line reports only the GC time of
            // the first period.
            long lastFrames = 0, lastGc = gcMillis(), lastAt = System.nanoTime();
            while (true) {
                Thread.sleep(PERIOD_MS);
                // fps is the frames counted in this period per second of measured time. Example:
                // f=130, lastFrames=10, now-lastAt=2e9 ns gives 120*1e9/2e9 = 60. The Math.max
                // guards against a zero gap.
                long now = System.nanoTime(), f = frames.get(), gc = gcMillis();
                // Жодного кадру від старту: гра не дала їх порахувати.
                long fps = f == 0 ? -1 : Math.round((f - lastFrames) * 1e9 / Math.max(1, now - lastAt));
                MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
                // getMax() is -1 when no limit is defined, so the committed size is used instead.
                long max = heap.getMax() > 0 ? heap.getMax() : heap.getCommitted();
                double load = -1;
                if (cpu != null) {
                    Object v = cpu.invoke(ManagementFactory.getOperatingSystemMXBean());
                    // getProcessCpuLoad returns a fraction from 0.0 to 1.0, or a negative value
                    // when it is not available. A negative value or a non-Double leaves load at
                    // -1, which is printed as "-1".
                    if (v instanceof Double && (Double) v >= 0) load = (Double) v;
                }
                // The shift by 20 turns bytes into MiB; for example 536870912 becomes 512. gcMs is
                // the GC time added this period, never below 0.
                String line = String.format(Locale.ROOT, "[TCLPERF] fps=%d heapUsed=%d heapMax=%d cpu=%s gcMs=%d%n",
                        fps, heap.getUsed() >> 20, max >> 20,
                        load < 0 ? "-1" : String.format(Locale.ROOT, "%.2f", load), Math.max(0, gc - lastGc));
                // Одним записом, щоб рядок не розірвав XML-запис log4j.
                out.write(line.getBytes(StandardCharsets.UTF_8));
                out.flush();
                // Baselines move forward only after a line is written, so each line covers exactly
                // one period.
                lastFrames = f;
                lastGc = gc;
                lastAt = now;
            }
        } catch (Throwable ignored) {
            // заміри просто зупиняються
        }
    }

    /** {@code getProcessCpuLoad} через інтерфейс com.sun.management, якщо він є. */
    private static Method cpuGetter() {
        try {
            // Looked up reflectively because the com.sun.management interface may be absent. The
            // method is later invoked on the platform bean, and a null result here makes cpu -1.
            return Class.forName("com.sun.management.OperatingSystemMXBean").getMethod("getProcessCpuLoad");
        } catch (Throwable e) {
            return null;
        }
    }

    private static long gcMillis() {
        long sum = 0;
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            // getCollectionTime() returns -1 for a collector that does not report time, so it is
            // clamped to 0 before adding.
            sum += Math.max(0, gc.getCollectionTime());
        }
        return sum;
    }

    /**
     * Вставляє на вхід статичного методу обміну буферів
     * {@code if (System.getProperties().get(KEY) instanceof AtomicLong) ((AtomicLong) …).incrementAndGet()}.
     */
    static final class Frames implements ClassFileTransformer {

        /**
         * Returning null tells the JVM to keep the class bytes unchanged; every class other than
         * the two targets gets null.
         */
        @Override
        public byte[] transform(ClassLoader loader, String name, Class<?> redefined,
                                ProtectionDomain domain, byte[] bytes) {
            final String method, desc;
            final Object arg;
            // Internal class names use slashes. arg is the verifier type of the single parameter:
            // a long window handle (J) gives LONG, and a boolean (Z) gives INTEGER.
            if ("org/lwjgl/glfw/GLFW".equals(name)) {
                method = "glfwSwapBuffers";
                desc = "(J)V";
                arg = Opcodes.LONG;
            } else if ("org/lwjgl/opengl/Display".equals(name)) {
                method = "update";
                desc = "(Z)V";
                arg = Opcodes.INTEGER;
            } else {
                return null;
            }
            // If ASM fails on a class, null is returned and the class loads unchanged.
            try {
                ClassReader reader = new ClassReader(bytes);
                // COMPUTE_MAXS recomputes the stack size, which the injected code raises to two
                // slots. Frames are not computed, so they are written by hand below. Passing the
                // reader lets methods that are not changed be copied as they are.
                ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
                reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                    /** Карти стеку (StackMapTable) потрібні лише класам Java 6+. */
                    boolean frames;

                    @Override
                    public void visit(int version, int access, String n, String sig, String sup, String[] in) {
                        // ASM packs the minor version into the high 16 bits, so the mask leaves
                        // the major version. Stack map frames are emitted for major version 50
                        // (Java 6) and later.
                        frames = (version & 0xFFFF) >= Opcodes.V1_6;
                        super.visit(version, access, n, sig, sup, in);
                    }

                    @Override
                    public MethodVisitor visitMethod(int access, String n, String d, String sig, String[] ex) {
                        MethodVisitor mv = super.visitMethod(access, n, d, sig, ex);
                        // Only a static method with the exact name and descriptor is wrapped.
                        // Static matters because the frames below list the parameter as local 0,
                        // with no receiver.
                        if (!method.equals(n) || !desc.equals(d) || (access & Opcodes.ACC_STATIC) == 0 || mv == null) {
                            return mv;
                        }
                        return new MethodVisitor(Opcodes.ASM9, mv) {
                            @Override
                            public void visitCode() {
                                super.visitCode();
                                Label skip = new Label(), done = new Label();
                                // Local 0 is the method's single parameter. ASM writes a long as
                                // one LONG entry in a frame.
                                Object[] locals = {arg};
                                visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/System", "getProperties",
                                        "()Ljava/util/Properties;", false);
                                visitLdcInsn(KEY);
                                visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/util/Properties", "get",
                                        "(Ljava/lang/Object;)Ljava/lang/Object;", false);
                                // Stack trace: get → [v]; DUP → [v, v]; INSTANCEOF → [v, int];
                                // IFEQ pops the int → [v]. On the counting path, CHECKCAST and
                                // incrementAndGet leave a long, which POP2 drops. On the skip
                                // path, POP drops v. Both paths reach done with an empty stack.
                                visitInsn(Opcodes.DUP);
                                visitTypeInsn(Opcodes.INSTANCEOF, "java/util/concurrent/atomic/AtomicLong");
                                visitJumpInsn(Opcodes.IFEQ, skip);
                                visitTypeInsn(Opcodes.CHECKCAST, "java/util/concurrent/atomic/AtomicLong");
                                visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/util/concurrent/atomic/AtomicLong",
                                        "incrementAndGet", "()J", false);
                                visitInsn(Opcodes.POP2);
                                visitJumpInsn(Opcodes.GOTO, done);
                                visitLabel(skip);
                                // Frame at skip: the same parameter as local, and one Object left
                                // on the stack.
                                if (frames) visitFrame(Opcodes.F_FULL, 1, locals, 1, new Object[]{"java/lang/Object"});
                                visitInsn(Opcodes.POP);
                                visitLabel(done);
                                // Frame at done: an empty stack. The method's original first
                                // instruction follows this point.
                                if (frames) visitFrame(Opcodes.F_FULL, 1, locals, 0, new Object[0]);
                            }
                        };
                    }
                }, 0);
                return writer.toByteArray();
            } catch (Throwable e) {
                return null;
            }
        }
    }
}
