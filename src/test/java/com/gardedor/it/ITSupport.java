package com.gardedor.it;

import com.gardedor.stubs.StandInManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import static org.junit.Assert.fail;

/**
 * Starts the stand-in manager in this JVM and programs with the agent jar in child JVMs, and waits
 * for what they print.
 */
public abstract class ITSupport {
    protected static final String JAR = new File("target/gardedor-agent.jar").getAbsolutePath();
    protected static final String TEST_CLASSES = new File("target/test-classes").getAbsolutePath();
    protected static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected StandInManager manager;
    protected File home;
    private final List<String> printed = new ArrayList<String>();
    private final List<Process> processes = new ArrayList<Process>();
    private int mark = 0;

    @Before
    public void startManager() throws Exception {
        home = tmp.newFolder("home");
        manager = new StandInManager(0) {
            @Override
            protected void print(String line) {
                synchronized (printed) {
                    printed.add(line);
                }
            }
        };
        manager.start();
    }

    @After
    public void stop() throws Exception {
        for (Process p : processes) {
            p.destroyForcibly();
        }
        manager.close();
    }

    protected String managerAddress() {
        return "127.0.0.1:" + manager.getPort();
    }

    /** Later awaits only look at what the stand-in prints from now on. */
    protected void mark() {
        synchronized (printed) {
            mark = printed.size();
        }
    }

    /** The first line the stand-in printed since the mark that the expression finds. */
    protected String await(String regex, int seconds) throws InterruptedException {
        Pattern p = Pattern.compile(regex, Pattern.DOTALL);
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            synchronized (printed) {
                for (String line : printed.subList(mark, printed.size())) {
                    if (p.matcher(line).find()) {
                        return line;
                    }
                }
            }
            Thread.sleep(100);
        }
        synchronized (printed) {
            fail("stand-in never printed " + regex + "; it printed:\n" + String.join("\n", printed.subList(mark, printed.size())));
        }
        return null;
    }

    /** What the stand-in printed since the mark. */
    protected String sinceMark() {
        synchronized (printed) {
            return String.join("\n", printed.subList(mark, printed.size()));
        }
    }

    /** Writes a rules file and has the stand-in send it as a profile. */
    protected File profile(String rules) throws Exception {
        File f = new File(tmp.getRoot(), "rules.txt");
        Files.write(f.toPath(), rules.getBytes(StandardCharsets.UTF_8));
        manager.command("profile " + f);
        return f;
    }

    /** Waits until the agent's log holds the expression. */
    protected String awaitLog(String id, String regex, int seconds) throws Exception {
        return awaitOutput(new File(home, id + ".0.log"), regex, seconds);
    }

    /** Starts java with the arguments; its output and errors go to the returned file. */
    protected File java(Map<String, String> env, String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(JAVA);
        command.addAll(Arrays.asList(args));
        File out = tmp.newFile();
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).directory(tmp.getRoot());
        if (env != null) {
            pb.environment().putAll(env);
        }
        processes.add(pb.start());
        return out;
    }

    protected Process lastProcess() {
        return processes.get(processes.size() - 1);
    }

    /** Waits until the file holds the expression, and returns its text. */
    protected static String awaitOutput(File out, String regex, int seconds) throws Exception {
        Pattern p = Pattern.compile(regex);
        long end = System.currentTimeMillis() + seconds * 1000L;
        String text = "";
        while (System.currentTimeMillis() < end) {
            text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
            if (p.matcher(text).find()) {
                return text;
            }
            Thread.sleep(100);
        }
        fail("output never held " + regex + "; it held:\n" + text);
        return null;
    }

    protected String[] agentOptions(String id) {
        return new String[] {"-javaagent:" + JAR, "-Dgardedor.id=" + id, "-Dgardedor.manager=" + managerAddress(),
            "-Dgardedor.home=" + home.getAbsolutePath()};
    }

    protected static String[] concat(String[] a, String... b) {
        String[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
