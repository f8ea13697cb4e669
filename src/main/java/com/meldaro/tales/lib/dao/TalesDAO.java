/*
 * Builds a Tale from bundled assets under the folder folderPrefix + "tale", using the given
 * IAssetsProvider for every read. info.txt gives the title and description, and lines.txt gives
 * the page texts. The images and sounds subfolders give sorted lists of asset paths. getTale is
 * the only public entry point, and it runs the four readers one after another. Each reader opens
 * and closes its own stream, so they share no state and their order does not matter. Any
 * IOException from the provider goes straight to the caller.
 */
package com.meldaro.tales.lib.dao;

import com.meldaro.tales.lib.activities.ShowTale;
import com.meldaro.tales.lib.entities.Tale;
import com.meldaro.tales.lib.entities.TaleInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TalesDAO {

    private static String TALE_NAME = "tale";
    private static final String LINE_SEPARATOR = "===";

    /**
     * Only the first two lines of info.txt are used, and the rest of the file is ignored. If the
     * file has fewer lines, readLine returns null, so the title or description is set to null.
     */
    private static TaleInfo readInfo(ShowTale.IAssetsProvider assetsProvider, String folder) throws IOException {
        // read first two lines, there are title and description
        InputStream inputStream = assetsProvider.getStream(folder + "/info.txt");
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        TaleInfo info = new TaleInfo();
        info.setTitle(in.readLine());
        info.setDescription(in.readLine());
        in.close();
        inputStream.close();
        return info;
    }

    private static List<String> readLines(ShowTale.IAssetsProvider assetsProvider, String folder) throws IOException {
        List<String> lines = new ArrayList<String>();
        InputStream inputStream = assetsProvider.getStream(folder + "/lines.txt");
        InputStreamReader isr = new InputStreamReader(inputStream);
        BufferedReader in = new BufferedReader(isr);
        String line = "";
        String lineToAdd = "";
        // Lines are gathered into one block, joined by "\n", until a line whose trimmed text
        // starts with "===" ends that block. For example, "a", "b", "===", "c", "===" gives
        // ["a\nb", "c"]. Two separators in a row add an empty block. Text after the last separator
        // is never added, so every block must end with a separator line.
        while ((line = in.readLine()) != null) {
            if (line.trim().startsWith(LINE_SEPARATOR)) {
                lines.add(lineToAdd);
                lineToAdd = "";
            } else {
                if (!"".equals(lineToAdd)) {
                    lineToAdd += "\n";
                }
                lineToAdd += line;
            }
        }
        in.close();
        isr.close();
        inputStream.close();
        return lines;
    }

    private static List<String> readFiles(ShowTale.IAssetsProvider assetsProvider, String folder) throws IOException {
        List<String> paths = new ArrayList<String>();
        String[] files = assetsProvider.getList(folder);
        // The sort is plain lexicographic String order, so "10.jpg" comes before "2.jpg". Names
        // need zero padding to keep pages in their intended order.
        Arrays.sort(files);
        for (int i = 0; i < files.length; i ++) {
            String fileName = files[i];
            // Only names ending in "mp3" or "jpg" are kept, and each is returned as folder + "/" +
            // name.
            if (fileName.endsWith("mp3") || fileName.endsWith("jpg")) {
                paths.add(folder + "/" + fileName);
            }
        }
        return paths;
    }

    public static Tale getTale(ShowTale.IAssetsProvider assetsProvider, String folderPrefix) throws IOException {
        Tale tale = new Tale();
        tale.setInfo(readInfo(assetsProvider, folderPrefix + TALE_NAME));
        tale.setImages(readFiles(assetsProvider, folderPrefix + TALE_NAME + File.separator + "images"));
        tale.setLines(readLines(assetsProvider, folderPrefix + TALE_NAME));
        tale.setSounds(readFiles(assetsProvider, folderPrefix + TALE_NAME + File.separator + "sounds"));
        return tale;
    }

}
