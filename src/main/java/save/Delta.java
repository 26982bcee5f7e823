/*
 * Records where one archive entry's bytes come from: the original archive, a file on disk, an
 * LBSFile or a live bgm.txt parser.
 */
package save;

import java.io.File;

import load.BgmParser;
import load.PLoader;

import util.Tools;

/** Stores information about a file. 
 * Use the changeSource(...) methods to change where the system finds the input for this delta
 *
 */
class Delta {
	/**
	 * Index of the entry in the archive table, fixed for the delta's life.
	 */
	int filenum;
	/**
	 * Selects which of the four source fields getData and getDataSize read; switching leaves the
	 * others set but unused.
	 */
	Source source;
	
	PLoader orgFile;
	File sourceFile;
	LBSFile lbsFile;
	BgmParser bgmFile;
	
	public int getIndex() {
		return filenum;
	}
	
	public Source getMode() {
		return source;
	}
	
	public void changeSource(File source) {
		this.source = Source.FILE;
		this.sourceFile = source;
	}
	public void changeSource(PLoader source) {
		this.source = Source.NONE;
		this.orgFile = source;
	}
	
	public void changeSource(LBSFile source) {
		this.source = Source.LBS;
		this.lbsFile = source;
	}
	
	public void changeSource(BgmParser source) {
		this.source = Source.BGM;
		this.bgmFile = source;
	}
	
	
	public Delta(int filenum, PLoader source) {
		this.source = Source.NONE;
		this.filenum = filenum;
		changeSource(source);
	}
	
	
	public Delta(int filenum, File source) {
		this.source = Source.NONE;
		this.filenum = filenum;
		changeSource(source);
	}
	
	
	public Delta(int filenum, LBSFile source) {
		this.source = Source.NONE;
		this.filenum = filenum;
		changeSource(source);
	}
	
	
	public Delta(int filenum, BgmParser source) {
		this.source = Source.NONE;
		this.filenum = filenum;
		changeSource(source);
	}
	
	
	public byte[] getData() {
		switch (source) {
		case NONE: return orgFile.getFile(filenum);
		// Reads the file at each call while its size comes separately from File.length, so the
		// file must not change during a build.
		case FILE: return Tools.getBytes(this.sourceFile);
		case BGM: return bgmFile.writeBgm();
		case LBS: return lbsFile.getFile(filenum);
		}
		// Any other mode yields null, which Builder's writeData turns into an IOException.
		return null;
	}
	
	public int getDataSize() {
		switch(source) {
		case NONE: return orgFile.getFileSize(filenum);
		case FILE: return  (int) sourceFile.length();
		case BGM: return bgmFile.getFileSize();
		case LBS: return lbsFile.getFileSize(filenum);
		}
		return 0;
	}
}
