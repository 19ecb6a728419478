/*
 * Extracts an APK's native libraries for the ABI that matches the running process into a
 * per-instruction-set directory under a native root, and records what was staged in a JSON
 * manifest. copyNativeLib picks the ABI with selectAbi, copies the matching lib/<abi>/lib*.so
 * entries through pending files, deletes stale .so files and then writes the manifest atomically.
 * isPrepared later re-reads that manifest and checks the schema, the APK hash, the selected ABI
 * and each library hash. Both methods resolve the same directory, which libraryDirectory also
 * returns.
 */
package top.drararen.blackbox.utils;

import android.os.Build;
import android.util.AtomicFile;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeUtils {
    private static final String TAG = "VirtualM";
    private static final String MANIFEST = "native-libraries.json";
    /**
     * The bytes 0x7f 'E' 'L' 'F' read as a little-endian int.
     */
    private static final int ELF_MAGIC = 0x464c457f;
    /**
     * Caps how much of the manifest isPrepared will buffer, at 1 MiB.
     */
    private static final long MAX_STATE_BYTES = 1024L * 1024L;

    /**
     * Reads the first 20 bytes of the running executable's ELF header and maps its machine field
     * to an ABI name. Returns null for a short file, a non-ELF or big-endian file, an unknown
     * machine or an IOException.
     */
    public static String processAbi() {
        try (InputStream input = new FileInputStream("/proc/self/exe")) {
            byte[] header = new byte[20];
            int read = 0;
            while (read < header.length) {
                int count = input.read(header, read, header.length - read);
                // A single read may return fewer bytes than asked, so the loop repeats until 20
                // bytes are read. Hitting end of file first gives null.
                if (count < 0) return null;
                read += count;
            }
            // ELF magic read as a little-endian int
            int magic = (header[0] & 0xff) | ((header[1] & 0xff) << 8)
                    | ((header[2] & 0xff) << 16) | ((header[3] & 0xff) << 24);
            if (magic != ELF_MAGIC) return null;
            int endianness = header[5] & 0xff;
            // Only little-endian executables are recognised
            if (endianness != 1) return null;
            // Bytes 18 and 19 hold e_machine, little-endian here. For example, 0xB7 0x00 gives
            // 183, the AArch64 code.
            int machine = (header[18] & 0xff) | ((header[19] & 0xff) << 8);
            switch (machine) {
                case 3:
                    return "x86";
                case 62:
                    return "x86_64";
                case 40:
                    return "armeabi-v7a";
                case 183:
                    return "arm64-v8a";
                default:
                    return null;
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Maps an ABI to the directory name used under the native root. armeabi and armeabi-v7a share
     * "arm", while null or any other value throws IllegalArgumentException.
     */
    public static String instructionSet(String abi) {
        if ("arm64-v8a".equals(abi)) return "arm64";
        if ("armeabi-v7a".equals(abi) || "armeabi".equals(abi)) return "arm";
        if ("x86_64".equals(abi) || "x86".equals(abi)) return abi;
        throw new IllegalArgumentException("Unsupported ABI: " + abi);
    }

    /**
     * Collects the ABI folder of each entry shaped exactly lib/<abi>/lib*.so.
     * "lib/arm64-v8a/libfoo.so" adds arm64-v8a, but "lib/arm64-v8a/sub/libfoo.so" has four parts
     * and is skipped. The set drops duplicates and keeps first-seen order.
     */
    private static Set<String> apkAbis(ZipFile zip) {
        LinkedHashSet<String> abis = new LinkedHashSet<>();
        for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
            ZipEntry entry = entries.nextElement();
            // The -1 limit keeps trailing empty parts, so "lib/x86/" splits into three parts with
            // an empty leaf, which then fails the lib prefix test.
            String[] parts = entry.getName().split("/", -1);
            if (entry.isDirectory() || parts.length != 3 || !"lib".equals(parts[0])
                    || !parts[2].startsWith("lib") || !parts[2].endsWith(".so")) continue;
            abis.add(parts[1]);
        }
        return abis;
    }

    /**
     * Returns null when the APK has no native libraries. Otherwise it returns the first preferred
     * ABI that the APK contains, or throws IOException when none match.
     */
    private static String selectAbi(ZipFile zip) throws IOException {
        Set<String> available = apkAbis(zip);
        if (available.isEmpty()) return null;
        Set<String> requested = new LinkedHashSet<>();
        String process = processAbi();
        if (process != null) requested.add(process);
        // The preference order is the process ABI first, then the device ABIs for this process's
        // bitness, in the platform's order.
        requested.addAll(Arrays.asList(android.os.Process.is64Bit() ? Build.SUPPORTED_64_BIT_ABIS : Build.SUPPORTED_32_BIT_ABIS));
        // armeabi is appended last, so it is chosen only when no other preferred ABI is present.
        if (requested.contains("armeabi-v7a")) requested.add("armeabi");
        for (String abi : requested) if (available.contains(abi)) return abi;
        throw new IOException("APK ABIs " + available + " are incompatible with this "
                + (android.os.Process.is64Bit() ? "64" : "32") + "-bit backend (" + process + ").");
    }

    public static String selectAbi(File apk) throws IOException {
        try (ZipFile zip = new ZipFile(apk)) {
            return selectAbi(zip);
        }
    }

    public static File libraryDirectory(File apk, File nativeRoot) throws IOException {
        String abi = selectAbi(apk);
        // With no native libraries, the root itself serves as the library directory.
        return abi == null ? nativeRoot : new File(nativeRoot, instructionSet(abi));
    }

    /**
     * Any exception here, such as a missing manifest, bad JSON, a missing key or an incompatible
     * ABI, yields false, meaning the libraries need staging.
     */
    public static boolean isPrepared(File apk, File nativeRoot) {
        try {
            ByteArrayOutputStream state = new ByteArrayOutputStream();
            try (InputStream input = new FileInputStream(new File(nativeRoot, MANIFEST))) {
                byte[] buffer = new byte[8192];
                for (int count; (count = input.read(buffer)) != -1;) {
                    // Refuses a manifest larger than MAX_STATE_BYTES rather than buffering it
                    // whole.
                    if (state.size() + count > MAX_STATE_BYTES) return false;
                    state.write(buffer, 0, count);
                }
            }
            JSONObject manifest = new JSONObject(new String(state.toByteArray(), StandardCharsets.UTF_8));
            String selected = selectAbi(apk);
            // An empty selectedAbi stands for the null selection, matching how copyNativeLib
            // writes it.
            if (manifest.optInt("schema") != 1 || !manifest.getString("apkSha256").equals(sha256(apk))
                    || !manifest.optString("selectedAbi").equals(selected == null ? "" : selected)) {
                return false;
            }
            JSONArray libraries = manifest.getJSONArray("libraries");
            File directory = libraryDirectory(apk, nativeRoot);
            // Only the listed libraries are verified by existence and hash; extra files in the
            // directory are not checked.
            for (int i = 0; i < libraries.length(); i++) {
                JSONObject item = libraries.getJSONObject(i);
                File library = new File(directory, item.getString("name"));
                if (!library.isFile() || !sha256(library).equals(item.getString("sha256"))) return false;
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Throws if the root or ISA directory cannot be created, or on a duplicate, truncated or
     * unpublishable library.
     */
    public static void copyNativeLib(File apk, File nativeRoot) throws Exception {
        if (!nativeRoot.isDirectory() && !nativeRoot.mkdirs()) throw new IOException("Unable to create native library root");
        try (ZipFile zip = new ZipFile(apk)) {
            String abi = selectAbi(zip);
            File directory = abi == null ? nativeRoot : new File(nativeRoot, instructionSet(abi));
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Unable to create ISA directory");
            JSONArray libraries = new JSONArray();
            Set<String> seen = new LinkedHashSet<>();
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                // When abi is null every entry is skipped, so the manifest records an empty
                // library list.
                if (abi == null || entry.isDirectory() || !entry.getName().startsWith("lib/" + abi + "/")) continue;
                String leaf = entry.getName().substring(("lib/" + abi + "/").length());
                // Uses the same leaf filter as apkAbis, so only the libraries that made the ABI
                // eligible are extracted.
                if (leaf.contains("/") || !leaf.startsWith("lib") || !leaf.endsWith(".so")) continue;
                if (!seen.add(leaf)) throw new IOException("Duplicate native library: " + entry.getName());
                File destination = new File(directory, leaf);
                File pending = new File(directory, leaf + ".pending");
                // Extract to a pending file first, then publish it by rename
                try {
                    try (InputStream input = zip.getInputStream(entry); FileOutputStream output = new FileOutputStream(pending)) {
                        byte[] buffer = new byte[32768];
                        for (int count; (count = input.read(buffer)) != -1;) output.write(buffer, 0, count);
                        // Syncs the data to disk before the rename makes the file visible under
                        // its final name.
                        output.getFD().sync();
                    }
                    // Compares the written length with the entry's declared size and treats a
                    // mismatch as truncation.
                    if (entry.getSize() != pending.length()) throw new IOException("Truncated library: " + leaf);
                    // The file is made readable by all and read-only before it replaces the
                    // destination.
                    if (!pending.setReadable(true, false) || !pending.setReadOnly() || !pending.renameTo(destination))
                        throw new IOException("Unable to publish native library: " + leaf);
                } catch (Throwable error) {
                    // On any failure the pending file is removed and the error rethrown; libraries
                    // already published stay in place.
                    pending.delete();
                    throw error;
                }
                pending.delete();
                JSONObject elf = elfHeader(destination);
                libraries.put(new JSONObject()
                        .put("entry", entry.getName()).put("name", leaf).put("bytes", destination.length())
                        .put("sha256", sha256(destination)).put("elf", elf));
            }
            // Removes .so files in the directory that this run did not extract. In the no-ABI case
            // the directory is the root and seen is empty, so every .so there is deleted.
            File[] staleFiles = directory.listFiles((dir, name) -> name.endsWith(".so") && !seen.contains(name));
            if (staleFiles != null) {
                for (File stale : staleFiles) {
                    if (!stale.delete()) throw new IOException("Unable to remove stale library");
                }
            }
            // isPrepared reads only schema, apkSha256, selectedAbi and libraries; the other fields
            // are recorded but not checked by this class.
            JSONObject manifest = new JSONObject()
                    .put("schema", 1).put("apkSha256", sha256(apk)).put("processAbi", processAbi())
                    .put("buildCpuAbi", Build.CPU_ABI).put("apkAbis", new JSONArray(apkAbis(zip)))
                    .put("selectedAbi", abi == null ? "" : abi).put("nativeLibraryDir", directory.getAbsolutePath())
                    .put("libraries", libraries);
            // AtomicFile commits the new manifest only at finishWrite, and failWrite discards a
            // partial write, so a failure leaves the previous manifest in place.
            AtomicFile state = new AtomicFile(new File(nativeRoot, MANIFEST));
            FileOutputStream output = state.startWrite();
            try { output.write(manifest.toString(2).getBytes(StandardCharsets.UTF_8)); state.finishWrite(output); }
            catch (Throwable error) { state.failWrite(output); throw error; }
            Log.i(TAG, "Native staging: process=" + processAbi() + " selected=" + abi + " path=" + directory);
        }
    }

    /**
     * Reports isElf false when fewer than 20 bytes exist or the magic differs. Otherwise the
     * machine field is decoded by byte 5 (1 means little-endian, anything else big-endian), and
     * class is 64 when byte 4 is 2, else 32.
     */
    public static JSONObject elfHeader(File library) throws Exception {
        byte[] head = new byte[20];
        int read = 0;
        try (InputStream input = new FileInputStream(library)) {
            while (read < head.length) {
                int count = input.read(head, read, head.length - read);
                if (count < 0) break;
                read += count;
            }
        }
        boolean elf = read == head.length && head[0] == 0x7f && head[1] == 'E'
                && head[2] == 'L' && head[3] == 'F';
        JSONObject result = new JSONObject().put("isElf", elf);
        if (elf) {
            int machine = head[5] == 1 ? (head[18] & 0xff) | ((head[19] & 0xff) << 8)
                    : ((head[18] & 0xff) << 8) | (head[19] & 0xff);
            result.put("class", head[4] == 2 ? 64 : 32).put("machine", machine);
        }
        return result;
    }

    /**
     * Streams the file in 64 KiB chunks and returns the digest as 64 lowercase hex characters.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int count; (count = input.read(buffer)) != -1;) digest.update(buffer, 0, count);
        }
        StringBuilder hex = new StringBuilder();
        for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return hex.toString();
    }

}
