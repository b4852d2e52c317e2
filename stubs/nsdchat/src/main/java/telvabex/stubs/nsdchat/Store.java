// Stand-in for the P5 archive server's nsdchat CLI: its state folder of plain properties files,
// written atomically and guarded by a file lock, since every call is a new process.
package telvabex.stubs.nsdchat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Properties;

final class Store {
	final Path dir;

	Store(Path dir) throws IOException {
		this.dir = dir;
		Files.createDirectories(dir);
	}

	/** Shared lock for reading commands, exclusive for changing ones; released when the process ends. */
	FileLock lock(boolean shared) throws IOException {
		FileChannel ch = FileChannel.open(dir.resolve("nsdchat.lock"), StandardOpenOption.CREATE,
				StandardOpenOption.READ, StandardOpenOption.WRITE);
		return ch.lock(0, Long.MAX_VALUE, shared);
	}

	Path path(String rel) {
		return dir.resolve(rel);
	}

	/** The properties file, or null when it does not exist. */
	Properties read(String rel) throws IOException {
		Properties p = new Properties();
		try (InputStream in = Files.newInputStream(path(rel))) {
			p.load(in);
		} catch (NoSuchFileException ex) {
			return null;
		}
		return p;
	}

	void write(String rel, Properties p) throws IOException {
		Path target = path(rel);
		Files.createDirectories(target.getParent());
		Path tmp = Files.createTempFile(target.getParent(), ".tmp", "");
		try (OutputStream out = Files.newOutputStream(tmp)) {
			p.store(out, "nsdchat stand-in state");
		}
		Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	void writeText(String rel, String text) throws IOException {
		Path target = path(rel);
		Files.createDirectories(target.getParent());
		Path tmp = Files.createTempFile(target.getParent(), ".tmp", "");
		Files.writeString(tmp, text, StandardCharsets.UTF_8);
		Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	String readText(String rel) throws IOException {
		try {
			return Files.readString(path(rel), StandardCharsets.UTF_8);
		} catch (NoSuchFileException ex) {
			return "";
		}
	}

	/** Next number of a counter kept in counters.properties (caller holds the exclusive lock). */
	long next(String counter, long first) throws IOException {
		Properties p = read("counters.properties");
		if (p == null) {
			p = new Properties();
		}
		long n = Long.parseLong(p.getProperty(counter, Long.toString(first)));
		p.setProperty(counter, Long.toString(n + 1));
		write("counters.properties", p);
		return n;
	}

	/** Copies src to dst through a temp file beside dst; returns {bytes, sha-256 hex}. */
	static String[] copy(Path src, Path dst) throws IOException {
		Path parent = dst.toAbsolutePath().getParent();
		Files.createDirectories(parent);
		Path tmp = Files.createTempFile(parent, ".nsdchat", ".tmp");
		try {
			MessageDigest md = sha();
			long bytes = 0;
			try (InputStream in = Files.newInputStream(src); OutputStream out = Files.newOutputStream(tmp)) {
				byte[] buf = new byte[65536];
				int r;
				while ((r = in.read(buf)) > 0) {
					out.write(buf, 0, r);
					md.update(buf, 0, r);
					bytes += r;
				}
			}
			Files.move(tmp, dst, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			return new String[] { Long.toString(bytes), HexFormat.of().formatHex(md.digest()) };
		} finally {
			Files.deleteIfExists(tmp);
		}
	}

	static String sha(Path file) throws IOException {
		MessageDigest md = sha();
		try (InputStream in = Files.newInputStream(file)) {
			byte[] buf = new byte[65536];
			int r;
			while ((r = in.read(buf)) > 0) {
				md.update(buf, 0, r);
			}
		}
		return HexFormat.of().formatHex(md.digest());
	}

	static String sha(String text) {
		return HexFormat.of().formatHex(sha().digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	private static MessageDigest sha() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** A name safe for a file: anything but letters, digits, '.', '_' and '-' becomes '_'. */
	static String safe(String name) {
		return name.replaceAll("[^A-Za-z0-9._-]", "_");
	}
}
