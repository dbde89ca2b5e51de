package com.quavetro.journal3.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	private static final int cacheSize = 1024 * 4;
	/**
	 * A single shared static buffer, so zip and unzip must not run on two threads at once.
	 */
	private static byte[] cache = new byte[cacheSize];
	
	/**
	 * Compress a file into a zip file.
	 * 
	 * @param outPutZipName
	 *            compressed zip file full path
	 * @param inputFileName
	 *            file name
	 * @throws java.lang.Exception
	 */
	public static void zip(String outPutZipName, String inputFileName)
			throws Exception {
		zip(outPutZipName, new File(inputFileName));
	}

	/**
	 * Compress a file or folder.
	 * 
	 * @param outPutZipName
	 *            compressed zip file full path
	 * @param inputFile
	 *            file or folder
	 */
	public static void zip(String outPutZipName, File inputFile)
			throws Exception {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(
				outPutZipName));
		// A single file keeps its name as its entry's name.
		try {
			zip(out, inputFile, inputFile.isDirectory() ? "" : inputFile.getName());
		} finally {
			out.close();
		}
	}

	/**
	 * Compress a file or folder, a recursive procedure.
	 */
	public static void zip(ZipOutputStream out, File f, String base)
			throws Exception {
		if (f.isDirectory()) {
			// listFiles returns null for a directory that cannot be read, which makes the loop
			// throw.
			File[] files = f.listFiles();
			// The top call passes base "", so the root folder is written as entry "/". Its
			// children are named without a leading slash, e.g. "a.txt".
			out.putNextEntry(new ZipEntry(base + "/"));
			base = base.length() == 0 ? "" : base + "/";
			for (int i = 0; i < files.length; i++) {
				zip(out, files[i], base + files[i].getName());
			}
		} else {
			out.putNextEntry(new ZipEntry(base));
			FileInputStream in = new FileInputStream(f);
			try {
				int count;
				while ((count = in.read(cache)) != -1) {
					out.write(cache, 0, count);
				}
			} finally {
				in.close();
			}
		}
	}

	/**
	 * Decompress zip file
	 * 
	 * @param zipFileName
	 *            decompressed zip file full path
	 * @param outputDirectory
	 *            output directory
	 * @throws java.lang.Exception
	 */
	public static void unzip(String zipFileName, String outputDirectory)
			throws Exception {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zipFileName));
		try {
			ZipEntry entry;
			File directory = new File(outputDirectory);
			if (!directory.exists()) {
				directory.mkdir();
			}
			// entries must stay inside the output directory
			String root = directory.getCanonicalPath() + File.separator;
			String name = null;
			File f;
			int count;
			FileOutputStream out;
			while ((entry = in.getNextEntry()) != null) {
				if (entry.isDirectory()) {
					name = entry.getName();
					// Drops the trailing "/" that marks directory entries, e.g. "img/" becomes "img".
					name = name.substring(0, name.length() - 1);
					f = new File(outputDirectory + File.separator + name);
					// Skips any entry whose resolved path leaves the output directory, for example
					// names containing "../".
					if (!f.getCanonicalPath().startsWith(root)) {
						continue;
					}
					// Single mkdir, so it relies on parent directory entries coming first in the
					// archive.
					f.mkdir();
				} else {
					f = new File(outputDirectory + File.separator + entry.getName());
					if (!f.getCanonicalPath().startsWith(root)) {
						continue;
					}
					// Throws if the parent folder does not exist, as when a file entry comes before
					// its directory entry.
					f.createNewFile();
					out = new FileOutputStream(f);
					try {
						// read on ZipInputStream stops at the end of the current entry, so each file
						// receives only its own bytes.
						while ((count = in.read(cache)) != -1) {
							out.write(cache, 0, count);
						}
					} finally {
						out.close();
					}
				}
			}
		} finally {
			in.close();
		}
	}

}
