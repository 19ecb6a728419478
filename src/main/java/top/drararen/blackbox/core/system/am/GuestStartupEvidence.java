/*
 * Records, once per launch and process, that a guest activity has resumed, using the launch named
 * in that container's runtime-status.json. recordResume finds the status file under
 * files/containers, checks its launch id and stage, and touches a per-launch UI-shown marker. It
 * then writes a per-launch, per-pid JSON evidence file through a temporary file and a rename.
 * readText supplies the status contents. Any exception is logged and swallowed, so callers never
 * see it.
 */
package top.drararen.blackbox.core.system.am;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.utils.Slog;

final class GuestStartupEvidence {
    private static final String TAG = "LUX-StartupEvidence";

    private GuestStartupEvidence() {
    }

    static void recordResume(ActivityRecord record) {
        try {
            // A record without a live process (pid zero or less) cannot be tied to a process, so
            // it returns silently before any file access.
            if (record == null
                    || record.info == null
                    || record.component == null
                    || record.processRecord == null
                    || record.processRecord.pid <= 0) {
                return;
            }
            Context context = BlackBoxCore.getContext();
            if (context == null) {
                Slog.w(TAG, "resume skipped: context unavailable");
                return;
            }
            String packageName = record.info.packageName;
            if (packageName == null) {
                return;
            }
            // For example, user 0 and package com.example give
            // files/containers/user-0/com.example.
            File container = new File(new File(context.getFilesDir(), "containers"),
                    "user-" + record.userId + "/" + packageName);
            File status = new File(container, "runtime-status.json");
            if (!status.isFile()) {
                Slog.w(TAG, "resume skipped: no status at " + status);
                return;
            }
            JSONObject current = new JSONObject(readText(status));
            String launchId = current.optString("launchId", "");
            // A JSON null launchId comes back from optString as the text null, so it is rejected
            // like a missing one.
            if (launchId.isEmpty() || "null".equals(launchId)) {
                Slog.w(TAG, "resume skipped: launch id missing in " + status);
                return;
            }
            String stage = current.optString("stage", "");
            // Accepting activity-resumed lets a later resume in another process of the same launch
            // still leave its own evidence.
            if (!"launch-requested".equals(stage)
                    && !"application-created".equals(stage)
                    && !"activity-resumed".equals(stage)) {
                Slog.w(TAG, "resume skipped: stage " + stage + " in " + status);
                return;
            }
            int pid = record.processRecord.pid;
            // The marker is touched before the duplicate check, so it exists even when this pid's
            // evidence was already written.
            File uiShown = new File(container, "runtime-ui-shown-" + launchId);
            if (!uiShown.isFile()) {
                uiShown.createNewFile();
            }
            // With launchId abc and pid 1234 the name is runtime-resumed-abc-1234.json, so a
            // repeat resume in that process returns here.
            File evidence = new File(container, "runtime-resumed-" + launchId + "-" + pid + ".json");
            if (evidence.isFile()) {
                return;
            }
            // generation, containerId and startupRetryCount are copied from the status file,
            // defaulting to 0, an empty string and 0.
            JSONObject value = new JSONObject()
                    .put("engine", "BlackBox")
                    .put("stage", "activity-resumed")
                    .put("launchId", launchId)
                    .put("guestPackage", packageName)
                    .put("guestProcess", record.processRecord.processName)
                    .put("pid", pid)
                    .put("generation", current.optInt("generation", 0))
                    .put("containerId", current.optString("containerId", ""))
                    .put("error", JSONObject.NULL)
                    .put("activity", record.component.getClassName())
                    .put("startupFailureType", JSONObject.NULL)
                    .put("startupRetryCount", current.optInt("startupRetryCount", 0))
                    .put("startupRecoveryCause", JSONObject.NULL)
                    .put("coverage", new JSONArray())
                    .put("time", System.currentTimeMillis());
            // Write to a temporary file first, then rename it into place.
            File temporary = new File(container, evidence.getName() + ".tmp");
            // Syncing before the rename means the evidence name only ever points at fully written
            // content.
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(value.toString(2).getBytes(StandardCharsets.UTF_8));
                output.getFD().sync();
            }
            // On rename failure the temporary file is removed and no evidence exists, so the next
            // resume of that pid tries again.
            if (!temporary.renameTo(evidence)) {
                Slog.w(TAG, "resume rename failed " + temporary);
                //noinspection ResultOfMethodCallIgnored
                temporary.delete();
            } else {
                Slog.d(TAG, "resume recorded " + evidence.getName());
            }
        } catch (Throwable throwable) {
            Slog.w(TAG, "resume record failed", throwable);
        }
    }

    /**
     * Reads up to the file length measured at the start and stops early at end of stream, decoding
     * only the bytes actually read as UTF-8.
     */
    private static String readText(File input) throws Exception {
        try (InputStream stream = new FileInputStream(input)) {
            int size = (int) input.length();
            byte[] bytes = new byte[size];
            int offset = 0;
            while (offset < size) {
                int count = stream.read(bytes, offset, size - offset);
                if (count < 0) {
                    break;
                }
                offset += count;
            }
            return new String(bytes, 0, offset, StandardCharsets.UTF_8);
        }
    }
}
