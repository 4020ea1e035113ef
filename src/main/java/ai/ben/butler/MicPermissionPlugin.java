package ai.ben.butler;

import android.Manifest;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/**
 * 录音前由页面检查、申请麦克风权限:Plugin 自带的 checkPermissions / requestPermissions 按下面的别名作答。
 */
@CapacitorPlugin(
    name = "MicPermission",
    permissions = {
        @Permission(alias = MeetingRecorderPlugin.MIC, strings = { Manifest.permission.RECORD_AUDIO })
    }
)
public class MicPermissionPlugin extends Plugin {}
