package ai.ben.butler;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;

/**
 * 用别的应用打开或分享公共「文档 / 事务官」目录里的文件。
 *
 * Android 7 起不能在 intent 里传 file://,所以这里用 FileProvider 交出 content:// 地址,
 * 并把临时读权限一并授予接收方。
 *
 * 只接受落在「文档 / 事务官」目录里的文件。
 */
@CapacitorPlugin(name = "FileOpener")
public class FileOpenerPlugin extends Plugin {
    static final String FOLDER = "事务官";

    private File baseDir() {
        return new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
            FOLDER
        );
    }

    /**
     * 把传进来的东西归到一个真实文件上。
     *
     * 接受绝对路径、file:// 地址、以及相对路径。
     */
    private File resolve(String raw) {
        // Null or empty input gives null, which launch rejects as no file named.
        if (raw == null || raw.isEmpty()) return null;
        String path = raw.startsWith("file://")
            ? Uri.parse(raw).getPath()
            : raw;
        if (path == null) return null;

        // Relative paths resolve against Documents, not the folder itself, so "事务官/a.pdf" reaches
        // the folder while "a.pdf" lands beside it and is rejected.
        if (path.startsWith("/")) return new File(path);

        // 相对路径按公共文档目录解析;是否越界由 inside() 判定。
        return new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
            path
        );
    }

    /**
     * The trailing separator keeps the folder itself and siblings such as "事务官x" out. Canonical
     * paths resolve "..", so "事务官/../a.pdf" becomes Documents/a.pdf and fails.
     */
    private boolean inside(File file) throws IOException {
        String base = baseDir().getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    @PluginMethod
    public void open(PluginCall call) {
        launch(call, false);
    }

    @PluginMethod
    public void share(PluginCall call) {
        launch(call, true);
    }

    private void launch(PluginCall call, boolean share) {
        File file = resolve(call.getString("path"));
        if (file == null) {
            call.reject("没说要打开哪个文件");
            return;
        }
        try {
            if (!inside(file)) {
                call.reject("只打开「文档 / 事务官」里的文件");
                return;
            }
        } catch (IOException error) {
            call.reject("这个文件找不到了");
            return;
        }
        if (!file.isFile()) {
            call.reject("这个文件已经不在了(被删或挪走了)");
            return;
        }

        String type = call.getString("mimeType", "*/*");
        Uri uri;
        try {
            // The authority is the package name plus ".fileprovider". getUriForFile throws
            // IllegalArgumentException when no configured provider path covers the file.
            uri = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                file
            );
        } catch (IllegalArgumentException error) {
            // FileProvider 的配置里不包含这个位置。
            call.reject("这个位置的文件交不出去:" + error.getMessage());
            return;
        }

        Intent intent;
        if (share) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType(type);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // The title falls back to the file's own name when no name is given.
            intent.putExtra(Intent.EXTRA_TITLE, call.getString("name", file.getName()));
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, type);
        }

        // 地址同时放进 ClipData,读权限也随 ClipData 授予。
        intent.setClipData(ClipData.newRawUri(file.getName(), uri));
        // The flag is set on both the inner intent and the chooser so the grant reaches whichever
        // app the user picks.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(intent, share ? "发给…" : "用什么打开");
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            getActivity().startActivity(chooser);
            call.resolve();
        } catch (ActivityNotFoundException error) {
            call.reject("手机上没有能打开这种文件的应用");
        }
    }
}
