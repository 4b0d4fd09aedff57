/*
 * Extracts the entities stored in block files into ordinary files on disk, one file per entity,
 * each named from its file-name metadata. main checks the arguments, then calls rollSave either
 * once for a single block file or once for each file that returnFilesByDirectory finds under a
 * directory. rollSave pulls entities from a StorageEntityReader until it returns null and writes
 * each entity's content into numbered subdirectories. The static counters are shared by every
 * rollSave call in the process and are logged as totals at the end.
 */
package com.fh.search.storage.client;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageEntityReaderUtil {

	public static final Logger logger = LoggerFactory.getLogger(StorageEntityReaderUtil.class);
	public static final String DEFAULT_CHARSET = "UTF-8";
	/**
	 * Entities written so far in this process, across all block files; this number picks the
	 * numbered subdirectory for the next entity.
	 */
	private static long count = 0;
	/**
	 * Entities skipped because their file-name metadata was blank.
	 */
	private static long invalidCount = 0;
	/**
	 * How many written entities go into one numbered subdirectory before the next number starts.
	 */
	public static long dir_num = 10000L;
	
	/**
	 * 读取每个块，滚动保存
	 * @param blockFilePath
	 * @throws Exception
	 */
	public static void rollSave(String blockFilePath, String targetDir, List<String> fileTypeList) throws Exception{
		File targetDirFile = new File(targetDir);
		if (!targetDirFile.exists()) {
			targetDirFile.mkdirs();
		}

		FileOutputStream fos = null;
		StorageEntityReader reader = new StorageEntityReader(blockFilePath);
		while (true) {
			StorageEntity storageEntity = reader.next();
			if (null == storageEntity) {
				logger.info("storageEntity is null. read this blockFile over.");
				reader.close();
				return;
		    } else {
				Map<String, String> meta = storageEntity.getMeta();
				String fileName = StorageEntityUtil.getFileName(meta);
				if (StringUtils.isBlank(fileName)) {
					logger.error("blockFilePath:" + blockFilePath + ",fileName is empty.");
					invalidCount++;
					continue;
				}
				
				//如果fileTypeList不为空，则只导出合法的文件
				String[] fileNames = fileName.split("\\.");
				// The suffix is the text after the last dot, or the whole name when it has no dot,
				// so "a.tar.gz" gives "gz"; a null list means no filter, and an entity filtered
				// out is counted in neither counter.
				String fileSuffix = fileNames[fileNames.length - 1];
				if (null != fileTypeList) {
					if (!fileTypeList.contains(fileSuffix)) {
						continue;
					}
				}
				
				// With the default of 10000, a count of 25000 gives subdirectory "2" under the
				// target.
				long number = count / dir_num;
				String destDir = targetDir + File.separator + number;
				File destDirFile = new File(destDir);
				if (!destDirFile.exists()) {
					destDirFile.mkdirs();
				}
				
				byte[] content = storageEntity.getContent();
				File file = new File(destDir + File.separator + fileName);
				try {
					if (file.exists()) {
						// A name that already exists gets "(1)", "(2)" and so on appended after
						// the whole name, e.g. "a.txt(1)", so existing output is never
						// overwritten.
						int j = 1;
						while (true) {
							file = new File(destDir + File.separator + fileName + "(" + j + ")");
							if (!file.exists()) {
								file.createNewFile();
								break;
							}
							j++;
						}
					} else {
						file.createNewFile();
					}
					fos = new FileOutputStream(file);
					fos.write(content);
					fos.flush();
					fos.close();
					count++;
				} catch (FileNotFoundException e) {
					logger.error("", e);
					throw e;
				} catch (IOException e) {
					logger.error("", e);
					throw e;
				}finally {
					try {
						if (null != fos) {
							fos.close();
						}
					} catch (IOException e1) {
						
					}
				}
			}
		}
	}
	
	/**
	 * 返回某个目录及子目录下的所有非目录文件
	 * @param filePath
	 * @param fileList
	 * @return
	 */
	public static List<File> returnFilesByDirectory(String filePath, List<File> fileList) {
		// Results accumulate in the list that is passed down through the recursion, so a caller's
		// list is appended to and returned rather than replaced; a null list starts a new one.
		File[] fileArray = new File(filePath).listFiles();
		if (null == fileList) {
			fileList = new ArrayList<File>();
		}
		for (File file : fileArray) {
			if (file.isFile()) {
				fileList.add(file);
			} else if (file.isDirectory()) {
				fileList = returnFilesByDirectory(file.getAbsolutePath(), fileList);
			}
		}
		return fileList;
	}
	
	public static void main(String[] args) throws Exception {
		
		long start = System.currentTimeMillis();
		if (args.length != 2 && args.length != 3) {
			logger.error("usage: program <blockFilePath>(file or directory) <targetDir>(directory) <suffix>(optional)");
			System.exit(-1);
		}
		String blockFilePath = args[0].trim();
		String targetDir = args[1].trim();
		List<String> fileTypeList = null;
		String fileType = null;
		List<File> fileList = null;
		if (args.length == 3) {
			// The optional third argument is a comma-separated suffix list, e.g. "txt,pdf" becomes
			// [txt, pdf].
			fileType = args[2].trim();
			fileTypeList = new ArrayList<String>();
			Collections.addAll(fileTypeList, fileType.split(","));
		}
		
		if (StringUtils.isBlank(targetDir) || StringUtils.isBlank(blockFilePath)) {
			logger.error("<targetDir> or <blockFilePath> is empty.");
			return;
		}

		File tarDir = new File(targetDir);
		// An existing target directory is rejected, so each run writes into a fresh tree.
		if (tarDir.exists()) {
			logger.error("target path:" + targetDir + " exists! please choose another dir!");
			return;
		}

		File file = new File(blockFilePath);
		if (file.isFile()) {
			rollSave(blockFilePath, targetDir, fileTypeList);
		} else if (file.isDirectory()) {
			fileList = StorageEntityReaderUtil.returnFilesByDirectory(blockFilePath, fileList);
			for (File f : fileList) {
				String fileAbsolutePath = f.getAbsolutePath();
				String fileName = f.getName();
				// The path up to the file name is the block file's parent path with its trailing
				// separator, and appending it to the target mirrors the source layout, so
				// /data/b/blk1 is extracted under targetDir + separator + "/data/b/".
				int lastPosition = fileAbsolutePath.lastIndexOf(fileName);
				StorageEntityReaderUtil.rollSave(f.getAbsolutePath(), targetDir + File.separator + fileAbsolutePath.substring(0, lastPosition), fileTypeList);
			}
		}
		
		logger.info("used time: " + (System.currentTimeMillis() - start) + " ms");
		logger.info("ValidCount: " + count + " ,invalidCount: " + invalidCount);
	}
}
