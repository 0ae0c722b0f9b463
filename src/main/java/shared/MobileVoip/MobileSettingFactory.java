/*
 * Builds MobileSettings instances that are always backed by shared preferences, and caches them
 * per group. When DeviceDefault's check returns true, Create first loads any existing encrypted
 * settings file, copies its entries into the shared preferences, and then deletes the file.
 * GetCachedGroupSettings keeps one instance per lowercased group and preference name in a static
 * map.
 */
package shared.MobileVoip;

import android.content.Context;

import solredor.MobileVoip.media.DeviceDefault;

import java.util.HashMap;
import java.util.Map;

public class MobileSettingFactory {
    public static MobileSettings Create(String preferenceName, Context context){
        MobileSettings cMobileSettings = null;
        if (DeviceDefault.useSpecialSamsungAudioManagerFix()) {
            EncryptedFileSettings cEncryptedSettings = new EncryptedFileSettings(preferenceName, context);
            SharedPreferenceSettings cSharedSettings = new SharedPreferenceSettings(preferenceName, context);
            // The copy into shared preferences happens before deleteFile so the stored values
            // survive; when no file exists nothing is migrated.
            if (cEncryptedSettings.fileExists()) {
                cEncryptedSettings.load();
                Map<String,?> settings = cEncryptedSettings.GetAll();
                cSharedSettings.setAll(settings);
                cEncryptedSettings.deleteFile();
            }
            cMobileSettings = cSharedSettings;
        } else {
            cMobileSettings = new SharedPreferenceSettings(preferenceName, context);
        }

        return cMobileSettings;
    }


    private static HashMap<String, MobileSettings> groupSettings = new HashMap<String, MobileSettings>();

    public static MobileSettings GetCachedGroupSettings(String groupName, String preferenceName, Context context){
        // Example: group "Work" and preference "Calls" give the cache key "workcalls" and the
        // preference name "Groupworkcalls".
        String lcGroupName = groupName.toLowerCase() + preferenceName.toLowerCase();
        if (!groupSettings.containsKey(lcGroupName)){
            groupSettings.put(lcGroupName,Create("Group"+lcGroupName,context));
        }
        return groupSettings.get(lcGroupName);
    }
}
