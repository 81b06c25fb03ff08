/*
 * Lists the regular files of one directory as file-info records in descending name order, and
 * deletes, renames and sorts files. scanFiles collects the entry names and orders them with
 * sortDescending. It then matches each name back to its File to build a record whose create date
 * and time are the name up to the first dot. Both delete methods recurse depth-first, removing
 * children before their directory, and deleteFileTree also prints each success.
 */
package app.camera2;

import com.brimevik.camera.didipaike.bean.DPFileInfo;
import com.jieli.lib.stream.util.Dbug;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {

    /**
     * Returns an empty list, never null, for a null, empty, missing or non-directory path, or when
     * listing throws; type is copied into every record.
     */
    public static List<DPFileInfo> scanFiles(String dirPath, int type) {
        List<DPFileInfo> files = new ArrayList<DPFileInfo>();
        if (dirPath == null || dirPath.isEmpty()) return files;
        try {
            File dir = new File(dirPath);
            if (!dir.exists() || !dir.isDirectory()) {
                return files;
            }
            File[] filesArray = dir.listFiles();
            if (filesArray != null && filesArray.length > 0) {
                String[] fileNameArray = new String[filesArray.length];
                for (int i = 0; i < filesArray.length; i++) {
                    fileNameArray[i] = filesArray[i].getName();
                }
                // The names are sorted, not the File array, so each sorted name is searched for
                // again in the array. That is n squared comparisons. Subdirectory names take part
                // in the sort but are skipped below.
                sortDescending(fileNameArray);
                for (String s : fileNameArray) {
                    for (File f : filesArray) {
                        if (!f.isFile()) continue;
                        if (f.getName().equals(s)) {
                            DPFileInfo file = new DPFileInfo();
                            file.setSize(f.length());
                            file.setName(f.getName());
                            // For a name like IMG_0001.JPG the create date becomes IMG_0001; a
                            // name without a dot is used whole.
                            file.setCreateDate(f.getName().split("[.]")[0]);
                            file.setCreateTime(f.getName().split("[.]")[0]);
                            file.setPath(f.getPath());
                            file.setCachePath(f.getPath());
                            file.setType(type);
                            files.add(file);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return files;
    }

    public static void deleteFileTree(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isFile()) {
            if (file.delete()) {
                System.out.printf("delete file success!");
            }
        } else {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files == null || files.length == 0) {
                    if (file.delete()) {
                        System.out.printf("delete empty file success!");
                    }
                } else {
                    for (File f : files) {
                        deleteFileTree(f);
                    }
                    if (file.delete()) {
                        System.out.printf("delete empty file success!");
                    }
                }
            }
        }
    }

    /**
     * Sorts in place by exchange: position i is compared with each later entry and swapped
     * whenever the later one is greater. Example: {a, c, b} becomes {c, a, b} at i=0, then {c, b,
     * a} at i=1. The same array is returned, and null or empty comes back as is.
     */
    public static String[] sortDescending(String[] names) {
        if (null == names || names.length == 0) {
            return names;
        }
        int i, j;
        for (i = 0; i < names.length - 1; i++) {
            j = i + 1;
            for (; j < names.length; j++) {
                if (names[j].compareTo(names[i]) > 0) {
                    String s = names[j];
                    names[j] = names[i];
                    names[i] = s;
                }
            }
        }
        return names;
    }

    /**
     * Same in-place exchange sort as sortDescending, ordering records by create-date string from
     * greatest to least, and returning the list that was passed in.
     */
    public static List<DPFileInfo> sortByCreateDate(List<DPFileInfo> files) {
        if (null == files || files.size() == 0) {
            return files;
        }
        int i, j;
        for (i = 0; i < files.size() - 1; i++) {
            j = i + 1;
            for (; j < files.size(); j++) {
                if (files.get(j).getCreateDate().compareTo(files.get(i).getCreateDate()) > 0) {
                    DPFileInfo info = files.get(j);
                    files.set(j, files.get(i));
                    files.set(i, info);
                }
            }
        }
        return files;
    }

    /**
     * Creates the destination directory if absent, then moves the file under dstFileName. It
     * returns false when the source is not an existing regular file or the move fails.
     */
    public static boolean renameFile(String srcFilePath, String parentPath, String dstFileName) {
        File file = new File(srcFilePath);
        if (!file.exists() || !file.isFile()) {
            return false;
        }
        File pathFile = new File(parentPath);
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }
        File dstFile = new File(parentPath + File.separator + dstFileName);
        return file.renameTo(dstFile);
    }

    /**
     * Unlike deleteFileTree, this logs on every call and ignores delete results; an empty or
     * unlistable directory is removed directly.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        Dbug.i("delete", "delete  file....");
        if (!fileOrDirectory.exists())
            return;
        if (fileOrDirectory.isFile()) {
            fileOrDirectory.delete();
            return;
        }
        if (fileOrDirectory.isDirectory()) {
            File files[] = fileOrDirectory.listFiles();
            if (null == files || 0 == files.length) {
                fileOrDirectory.delete();
                return;
            }
            for (int i = 0; i < files.length; i++) {
                FileUtil.deleteRecursive(files[i]);
            }
            fileOrDirectory.delete();
        }
    }
}
