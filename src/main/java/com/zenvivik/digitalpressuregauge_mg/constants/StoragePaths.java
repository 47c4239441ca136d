/*
 * Root folder on external storage under which FileUtils creates its folders; the path is computed
 * once, when the interface is first initialized.
 */
package com.zenvivik.digitalpressuregauge_mg.constants;

import android.os.Environment;

public interface StoragePaths {
    String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/examplevendor/锚杆拉拔仪";
}
