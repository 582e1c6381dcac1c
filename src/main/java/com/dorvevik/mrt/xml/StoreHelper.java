/*
 * Loads the city index mrt.xml and per-city line files, preferring the app's private internal copy
 * and falling back to the copies bundled as assets. The internal copy counts only when it parses
 * as valid and its xmlVersion is at least the app's versionCode. versionCode and
 * xmlVersionOfInternalStorage are static and shared by every instance: the constructor sets the
 * first, getMRTInfo records the second, and getMRTLine works it out itself while it is still -1.
 * Nested helpers read and write private files, read assets, and read and write files in a folder
 * on external storage.
 */
package com.dorvevik.mrt.xml;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.dorvevik.mrt.lib.MRTInfo;
import com.dorvevik.mrt.lib.MRTLine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Store Helper is for storing MRTInfo file into Internal files and read
 * from Internal filed or assets files if necessary.
 */

public class StoreHelper {
    private Context context;
    private static final String MRTXMLFILENAME = "mrt.xml";
    /**
     * xmlVersionOfInternalStorage is -1 while the internal mrt.xml has not been checked;
     * getMRTInfo stores 0 when that file is missing or not valid.
     */
    private static int versionCode = 1, xmlVersionOfInternalStorage = -1;

    public StoreHelper(Context context) {
        this.context = context;
        String currentPackage = context.getPackageName();
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(currentPackage, 0);
            // Static, so each new StoreHelper refreshes the value that every instance compares
            // against.
            versionCode = packageInfo.versionCode;
        } catch(PackageManager.NameNotFoundException ex) {
            versionCode =1;
        }
    }

    public MRTInfo getMRTInfo() {
        InternalFileStorage internalFileStorage = new InternalFileStorage(context);
        String content = internalFileStorage.readFromInternalFileStorage(MRTXMLFILENAME);
        MRTInfo mrtInfo = new MRTInfo();

        // With no internal file, content is null and the unparsed default MRTInfo is what gets
        // checked below.
        if (content != null) {
            mrtInfo = ParserHelper.parseCities(content);
        }

        if (mrtInfo.isValid()) {
            xmlVersionOfInternalStorage = mrtInfo.getXmlVersion();
        } else {
            xmlVersionOfInternalStorage = 0;
        }

        // For example, internal xmlVersion 3 against versionCode 5 gives 3 < 5, so the bundled
        // asset is parsed and returned, while xmlVersionOfInternalStorage keeps 3.
        if(!mrtInfo.isValid() || (mrtInfo.getXmlVersion() < versionCode)) {
            AssetsReader assetsReader = new AssetsReader(context);
            String content2 = assetsReader.readFromAssetsFile(MRTXMLFILENAME);
            mrtInfo = ParserHelper.parseCities(content2);
        }

        return mrtInfo;
    }

    public List<MRTLine> getMRTLine(String fileName) {
        InternalFileStorage internalFileStorage = new InternalFileStorage(context);
        AssetsReader assetsReader = new AssetsReader(context);

        // Runs only if getMRTInfo has not run. A missing or invalid internal index leaves -1, so
        // the check repeats on the next call.
        if(xmlVersionOfInternalStorage == -1) {
            String content1 = internalFileStorage.readFromInternalFileStorage(MRTXMLFILENAME);
            if (content1 != null) {
                MRTInfo mrtInfo = ParserHelper.parseCities(content1);
                if(mrtInfo.isValid()) {
                    xmlVersionOfInternalStorage = mrtInfo.getXmlVersion();
                }
            }
        }

        String content2 = null;

        // With xmlVersion 5 and versionCode 5 the internal file is tried; with 4 against 5 the
        // asset is read directly.
        if ((xmlVersionOfInternalStorage >= versionCode)) {
            content2 = internalFileStorage.readFromInternalFileStorage(fileName);
        }

        // Also covers an internal line file that is absent or could not be read.
        if(content2 == null) {
            content2 = assetsReader.readFromAssetsFile(fileName);
        }

        return ParserHelper.parseLines(content2);
    }

    public static class InternalFileStorage {
        private Context mContext;

        public InternalFileStorage(Context context) {
            this.mContext = context;
        }

        public String readFromInternalFileStorage(String filename) {
            String result = null;
            FileInputStream fileInputStream = null;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            byte[] finalContent = null;
            try {
                // openFileInput throws if the file does not exist. That and any read error leave
                // finalContent null, so the method returns null rather than part of the file.
                fileInputStream = mContext.openFileInput(filename);
                int nb;
                while(true) {
                    nb = fileInputStream.read(buffer);
                    if(nb == -1) {
                        break;
                    }
                    byteArrayOutputStream.write(buffer, 0, nb);
                }

                finalContent = byteArrayOutputStream.toByteArray();

            } catch (Exception e) {
                if(fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (Exception e1) {
                        /* Do Nothing */
                    }
                }
            } finally {
                if(fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (Exception e) {
                        /* Do Nothing */
                    }
                }
            }

            if(finalContent != null) {
                // Decoded with the platform's default charset.
                result = new String(finalContent);
            }

            return result;
        }

        public boolean writeToInternalFileStorage(String filename, byte[] contents){
            FileOutputStream fos = null;
            boolean isok = false;
            try {
                // MODE_PRIVATE replaces any existing file of that name.
                fos = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
                fos.write(contents);
                // true only once the write has completed; an error while closing does not change
                // it.
                isok = true;
            } catch(Exception e) {
                isok = false;
            } finally {
                if(fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e) {
                        /* Do Nothing */
                    }
                }
            }
            return isok;
        }

    }

    public static class AssetsReader {
        private Context mContext;

        public AssetsReader(Context context) {
            this.mContext = context;
        }

        public String readFromAssetsFile(String fileName) {
            String result = null;
            InputStream inputStream = null;
            try {
                // A missing asset throws IOException and the method returns null. The bytes are
                // decoded with the platform's default charset.
                inputStream = mContext.getAssets().open(fileName);
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int nb;
                while ((nb = inputStream.read(buffer)) != -1) {
                    content.write(buffer, 0, nb);
                }
                inputStream.close();
                result = new String(content.toByteArray());
            } catch (IOException e) {
                /* Do Nothing */
            }

            return result;
        }
    }

    public static class ExternalStorage {
        /**
         * Set once in the constructor from the storage state and not refreshed later.
         */
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        String mRootFolder = "images";

        public ExternalStorage(String rootFolder) {
            String state = Environment.getExternalStorageState();

            if(Environment.MEDIA_MOUNTED.equals(state)) {
                // Only a normally mounted volume counts as writable; a read-only mount is
                // available but not writable.
                mExternalStorageAvailable = mExternalStorageWriteable = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                mExternalStorageAvailable = true;
                mExternalStorageWriteable = false;
            } else {
                mExternalStorageAvailable = mExternalStorageWriteable = false;
            }

            // A null or empty name keeps the default images folder.
            if(!TextUtils.isEmpty(rootFolder)) {
                mRootFolder = rootFolder;
            }

            // Creates the folder up front when possible; the result is not kept, and each read or
            // write resolves it again.
            getRootFolder();
        }

        private File getRootFolder() {
            File rootFolder = null;

            // readFile goes through here too, so on read-only media reading also returns null.
            if(!mExternalStorageWriteable) {
                return null;
            }

            File path = Environment.getExternalStorageDirectory();
            rootFolder =  new File(path, mRootFolder);

            if(!rootFolder.exists()){
                boolean mkok = rootFolder.mkdirs();
                // If the folder cannot be created, the null makes writeFile and readFile fail.
                if (!mkok) {
                    rootFolder = null;
                }
            }

            return rootFolder;
        }

        public boolean writeFile(String filename, byte[] content) {
            File rootFolder = getRootFolder();
            FileOutputStream fileOutputStream = null;
            boolean isok = false;

            if(rootFolder == null) {
                return false;
            }

            File file = new File(rootFolder, filename);

            try {
                // Overwrites an existing file of the same name.
                fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(content);
                isok = true;
            } catch (IOException e) {
                /* Do Nothing */
                isok = false;
            } finally {
                if(fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (Exception e) {
                        /* Do Nothing */
                    }
                }
            }

            return isok;
        }

        public byte[] readFile(String filename) {
            File rootFolder = getRootFolder();
            FileInputStream fileInputStream = null;
            boolean isok = false;

            if(rootFolder == null) {
                return null;
            }

            ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(1024);
            File file = new File(rootFolder, filename);
            byte[] buffer = new byte[1024];
            byte[] result = null;
            try {
                fileInputStream = new FileInputStream(file);
                int nb;
                while(true) {
                    nb = fileInputStream.read(buffer);
                    if(nb == -1) {
                        break;
                    }
                    byteArrayBuffer.append(buffer, 0, nb);
                }

                // Set only after end of file, so a missing file or any read error returns null,
                // not partial data.
                isok = true;
            } catch (IOException e) {
                /* Do Nothing */
                isok = false;
            } finally {
                if(fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (Exception e) {
                        /* Do Nothing */
                    }
                }
            }

            if(isok) {
                result = byteArrayBuffer.toByteArray();
            }

            return result;
        }

    }

}
