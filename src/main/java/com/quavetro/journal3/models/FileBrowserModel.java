/*
 * Backs a file and folder picker screen. initializeModel reads the requested action, suffix list
 * and hide flag from the launching intent, builds the icon pool, then opens the last saved folder.
 * Each folder load goes through loadPath, which fills fileListTmp with the visible entries;
 * orderList then moves them into fileListFinal in display order, and the view reads rows by index
 * from that final list. clickFile either descends into a folder or stores a chosen file name and
 * asks the view to confirm, after which returnData saves the folder and sends the result path back
 * through setResult and finish.
 */
package com.quavetro.journal3.models;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.quavetro.journal3.FileBrowserView;
import com.quavetro.journal3.R;
import com.quavetro.journal3.data.PR;
import com.quavetro.journal3.data.SPC;
import com.quavetro.journal3.parents.MVCStepsModel;

import java.io.File;
import java.util.ArrayList;

public class FileBrowserModel implements MVCStepsModel{
	private FileBrowserView view = null;
		
	
	/**
	 * Action codes passed in EXTRA_ACTION_TARGET_INT. The two file actions pick a single file and
	 * check its permission on click, while any other value makes returnData return the current
	 * folder itself.
	 */
	public final static int ACTION_PICK_FILE_WRITE = 1;
	public final static int ACTION_PICK_FILE_READ = 2;
	public final static int ACTION_PICK_FOLDER_WRITE = 3;	
	public final static int ACTION_PICK_FOLDER_READ = 4;
	
	//================================== interface cons =============================================
	public final static String EXTRA_ACTION_TARGET_INT = "extraActionTarget";	
	/*value is one of the following:
	 * 	ACTION_PICK_FILE_WRITE 
		ACTION_PICK_FILE_READ 
		ACTION_PICK_FOLDER_WRITE 
		ACTION_PICK_FOLDER_READ */
	public final static String EXTRA_ACTION_TITLE_STRING = "extraActionTitle";
	/**
	 * When true, loadPath lists folders plus only those files whose lowercased names end with one
	 * of the target suffixes; when false every non-hidden entry is listed.
	 */
	public final static String EXTRA_TARGET_HIDE_UNKNOWN_BOOLEAN = "extraTargetHideUnknown";
	
	
	//<return>
	public final static String EXTRA_RESULT_STRING = "extraResult";
	/**
	 * Read from the launching intent in initializeModel, not put into the result. Entries are
	 * compared against lowercased suffixes that include the dot, so they should look like ".txt".
	 */
	public final static String EXTRA_TARGET_TYPE_POSTSCRIPT_STRINGARRAY = "extraTargetTypePostscript";
	public final static String EXTRA_TARGET_TYPE_ICON_INT = "extraTargetTypeIcon";
	
	
	//================================ temporary variables =============================================
	private SPC spc = null;
	/**
	 * Folder whose contents are in fileListFinal; set only by loadPath once a readable directory
	 * is found, and used to build every clicked and returned path.
	 */
	private File currentFolder = null;
	/**
	 * Name only, not a path; returnData joins it to currentFolder.
	 */
	private String fileSelected = null;
	private String[] stringTargetPostscript = null;
	private boolean booleanHideUnknown = false;
	/**
	 * -1 means no action was supplied, in which case initializeModel finishes the screen.
	 */
	private int intActionTarget = -1;
	private ArrayList<IconNode> iconPool = null;
	/**
	 * Staging list: loadPath fills it unordered and orderList empties it into fileListFinal, so it
	 * is empty between loads.
	 */
	private ArrayList<FileInfoNode> fileListTmp = null;
	/**
	 * Display order; every index passed in by the view, through clickFile or getFileInfo, refers
	 * to this list.
	 */
	private ArrayList<FileInfoNode> fileListFinal = null;
	
	
	//================================= set up functions ============================================	
	public FileBrowserModel(FileBrowserView in_view){
		view = in_view;
		spc = new SPC(view);
		iconPool = new ArrayList<IconNode>();
		fileListTmp = new ArrayList<FileInfoNode>();
		fileListFinal = new ArrayList<FileInfoNode>();
	}
	
	
	public void initializeModel() {
		//<extract data from upper caller>
		intActionTarget = view.getIntent().getIntExtra(EXTRA_ACTION_TARGET_INT, -1);
		// Without an action there is nothing to pick, so the screen closes and no folder is
		// loaded.
		if(intActionTarget == -1){
			view.finish();
		}else{//internaly init
			// The suffixes must be read before initialIconPool, which adds one target icon per
			// suffix.
			stringTargetPostscript = view.getIntent().getStringArrayExtra(EXTRA_TARGET_TYPE_POSTSCRIPT_STRINGARRAY);
			booleanHideUnknown = view.getIntent().getBooleanExtra(EXTRA_TARGET_HIDE_UNKNOWN_BOOLEAN, false);
			
			//<initialIconPool:>
			initialIconPool();
			
			//<initial loading position and listing:>
	    	String initialPath = (String)spc.getPreferences(SPC.stringFileBrowserLatestPath);
	    	// On first use, start at the SD card root and remember it as the latest path; later
	    	// runs reopen the last folder saved by returnData.
	    	if(initialPath == null){
	    		this.loadPath(new File(PR.Methods.getSDcardPath()));
	    		spc.savePreferences(SPC.stringFileBrowserLatestPath, PR.Methods.getSDcardPath());
	    	}else{
	    		this.loadPath(new File(initialPath));
	    	}
	    	
	    	//<draw on screen:>
	    	view.refreshWidget();		
		}
	}
	
	//===================================== handle click on file item in the file browser ==================================	
	public void clickFile(int index){
		FileInfoNode fin = fileListFinal.get(index);		
		// The index is a position in the sorted list, so the node is looked up there and its name
		// joined to the current folder.
		File fileAccessing = new File(currentFolder.getAbsolutePath() + File.separatorChar + fin.fileName);
		//<check accessibility:>
		if(fin.isFolder){//aim is folder:
			if(!fileAccessing.canRead()){//read failed
				String alertMessage = String.format(view.getString(R.string.fileBrowserView_toase_message_accessDenied), fin.fileName);
				view.showToastMessage(R.drawable.global_toast_stop, alertMessage, Toast.LENGTH_LONG);
			}else{
				this.loadPath(fileAccessing);
		    	view.refreshWidget();
			}			
		}else{//aim is file:			
			// Files are only checked for the access the action needs; with a folder action a file
			// click reaches the confirm step without any permission check.
			if((intActionTarget == ACTION_PICK_FILE_READ && !fileAccessing.canRead()) ||
					(intActionTarget == ACTION_PICK_FILE_WRITE && !fileAccessing.canWrite())){//read/write failed
				String alertMessage = String.format(view.getString(R.string.fileBrowserView_toase_message_accessDenied), fin.fileName);
				view.showToastMessage(R.drawable.global_toast_stop, alertMessage, Toast.LENGTH_LONG);
			}else{//otherwise remember the file and ask for confirmation
				fileSelected = fin.fileName;				
				String message = String.format(view.getString(R.string.fileBrowserView_dialog_message_confirmChoice), fin.fileName);
				view.showConfirmDialog(message);
			}				
		}
	}//</clickFile>
	
	public void goUp(){		
    	// At the file system root getParent is null, so the list stays as is but the widget is
    	// still redrawn.
    	if(currentFolder.getParent() != null){
    		this.loadPath(currentFolder.getParentFile());
    	}
    	view.refreshWidget();
	}
	
	public boolean hasParent(){
		return currentFolder.getParent() != null;
	}
	
	public int getListLength(){
		return fileListFinal.size();
	}
	
	public FileInfoNode getFileInfo(int index){
		return fileListFinal.get(index);
	}
	
	//===================================== handling inner children for loading function ================================	
	private void addFileNode(FileInfoNode node){
		fileListTmp.add(node);
	}
	
	private void resetFileList(){
		fileListTmp.clear();
		fileListFinal.clear();
	}
	
	private boolean isTargetFile(String fileName){
		boolean result = false;
		// Names without a dot are never targets. The suffix keeps the dot and is lowercased, so
		// with targets {".txt"} the name "Notes.TXT" gives ".txt" and matches.
		if(fileName != null && fileName.lastIndexOf('.') != -1){
			String postscription = fileName.substring(fileName.lastIndexOf('.')).toLowerCase();
			if(stringTargetPostscript != null){
				for(String i : stringTargetPostscript){
					if(postscription.equals(i)){
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}
	
	public Drawable getIconByName(String fileName){
		String postscription;
		// Null names and names without a dot both use the empty suffix, which is the key of the
		// unknown-file icon.
		if(fileName == null ){
			postscription = "";
		}else if(fileName.lastIndexOf('.') == -1){
			postscription = "";
		}else{
			postscription = fileName.substring(fileName.lastIndexOf('.')).toLowerCase(); 
		}
		
		
		for(int i = 0; i < iconPool.size(); i++){
			if(iconPool.get(i).postScript.equals(postscription)){
				return iconPool.get(i).icon;
			}
		}
		
		// The second pass looks up the empty-suffix entry, so any unmatched suffix falls back to
		// the unknown icon added by initialIconPool; the direct resource load only runs if the
		// pool lacks that entry.
		postscription = "";		
		for(int i = 0; i < iconPool.size(); i++){
			if(iconPool.get(i).postScript.equals(postscription)){
				return iconPool.get(i).icon;
			}
		}
		
		return view.getResources().getDrawable(R.drawable.file_browser_view_unknown);
	}
	
	private void initialIconPool(){
		IconNode tmp;
		//<folder icon>
		tmp = new IconNode();
		// Stored under a fixed key string rather than an empty one, so it only comes back from
		// getIconByName for a name whose lowercased suffix equals that string.
		tmp.reset(view.getResources().getDrawable(R.drawable.file_browser_view_folder), ".314159265543");
		iconPool.add(tmp);
		
		//<unknown file icon>
		tmp = new IconNode();
		tmp.reset(view.getResources().getDrawable(R.drawable.file_browser_view_unknown), "");
		iconPool.add(tmp);
		//<specified target icon>
		if(stringTargetPostscript != null){
			for(String i : stringTargetPostscript){
				tmp = new IconNode();
				// Duplicates in the suffix list add extra nodes, but getIconByName returns the
				// first match.
				tmp.reset(view.getResources().getDrawable(R.drawable.file_browser_view_target), i);
				iconPool.add(tmp);
			}
		}
	}
	
	/**
	 * Three selection passes, each repeatedly picking the smallest name (ignoring case) and moving
	 * it to fileListFinal: target files first, then folders, then everything else. Ties keep the
	 * earlier item because only a strictly smaller name replaces the pick. With targets {".txt"}
	 * and [b.txt, docs/, c.doc, A.txt] the result is A.txt, b.txt, docs/, c.doc.
	 */
	private void orderList(){
		int indexFinal;
		int indexInner;
		int indexTmp;
		
		//<targets>
		while(true){
			indexFinal = -1;
			
			for(indexInner = 0; indexInner < fileListTmp.size(); indexInner++){
				FileInfoNode tmp = fileListTmp.get(indexInner);
				if(!tmp.isFolder && isTargetFile(tmp.fileName) ){
					indexFinal = indexInner;
					break;
				}
			}
			
			if(indexFinal == -1){
				break;
			}
			
			// The first loop only proves a candidate exists; this loop finds the smallest among
			// all candidates, starting from that one.
			for(indexInner = 0; indexInner < fileListTmp.size(); indexInner++){
				FileInfoNode tmp = fileListTmp.get(indexInner);
				if(!tmp.isFolder && isTargetFile(tmp.fileName) ){
					if(indexInner != indexFinal){								
						if(tmp.fileName.compareToIgnoreCase(fileListTmp.get(indexFinal).fileName) < 0){
							indexFinal = indexInner;
						}
					}										
				}
			}
			
			fileListFinal.add(fileListTmp.get(indexFinal));
			fileListTmp.remove(indexFinal);
		}
		
		while(true){
			indexFinal = -1;
			
			for(indexInner = 0; indexInner < fileListTmp.size(); indexInner++){
				FileInfoNode tmp = fileListTmp.get(indexInner);
				if(tmp.isFolder){
					indexFinal = indexInner;
					break;
				}
			}
			
			if(indexFinal == -1){
				break;
			}
			
			for(indexInner = 0; indexInner < fileListTmp.size(); indexInner++){
				FileInfoNode tmp = fileListTmp.get(indexInner);
				if(tmp.isFolder){
					if(indexInner != indexFinal){								
						if(tmp.fileName.compareToIgnoreCase(fileListTmp.get(indexFinal).fileName) < 0){
							indexFinal = indexInner;
						}
					}										
				}
			}
			
			fileListFinal.add(fileListTmp.get(indexFinal));
			fileListTmp.remove(indexFinal);
		}
		
		// Only non-target files are left here, so no filter is needed.
		while(fileListTmp.size() > 0){
			indexFinal = 0;
			for(indexTmp = 1; indexTmp < fileListTmp.size(); indexTmp++){
				FileInfoNode tmp = fileListTmp.get(indexTmp);
				if(tmp.fileName.compareToIgnoreCase(fileListTmp.get(indexFinal).fileName) < 0){
					indexFinal = indexTmp;
				}
			}
			
			fileListFinal.add(fileListTmp.get(indexFinal));
			fileListTmp.remove(indexFinal);
		}
	}
	
	/**
	 * Falls back until it reaches a readable directory. Null goes to the root, and a non-directory
	 * or unreadable path retries with its parent, so a saved path that was deleted reopens its
	 * nearest readable ancestor.
	 */
	private void loadPath(File path){
		if(path == null){
			this.loadPath(new File("/"));
		}else if(!path.isDirectory() || !path.canRead()){
			this.loadPath(path.getParentFile());
		}else{	
			// Both lists are cleared before listing, so an empty or unlistable folder shows no
			// rows and orderList is skipped.
			this.resetFileList();
			currentFolder = path;
			view.setTitle(currentFolder.getAbsolutePath());
			File[] list = path.listFiles();
			int tryCountTargetPostscript = stringTargetPostscript == null ? 0 : stringTargetPostscript.length;			
			if (list != null && list.length > 0) {
			    for (File file : list) {			        
			        String name = file.getName();
			        // Names starting with a dot are skipped for folders and files alike.
			        if(!name.startsWith(".")){//the ordinary filter for files
			        	boolean isListed = false;			        
			        	// Folders are always listed so the user can keep navigating even when
			        	// unknown files are hidden.
			        	if(file.isDirectory() || !booleanHideUnknown){//need to display everything
			        		isListed = true;
			        	}else{
			        		for(int i = 0; i < tryCountTargetPostscript; i++){
			        			// The name is lowercased before the suffix test, so the match
			        			// ignores the case of the file name.
			        			if(name.toLowerCase().endsWith(stringTargetPostscript[i])){
			        				isListed = true;
			        				break;
			        			}
			        		}
			        	}
			        	
			            if(isListed){
			            	FileInfoNode fin = new FileInfoNode();
				            fin.fileName = name;
				            fin.isFolder = file.isDirectory();
				            addFileNode(fin);
			            }
			        }
			    }	
			    this.orderList();
			}
		}
	}
	
	
	public void returnData(){    	
		// The folder is saved as the latest path so the next browser opens here.
		spc.savePreferences(SPC.stringFileBrowserLatestPath, currentFolder.getAbsolutePath());
    	Intent intent = new Intent();
    	
    	// The two file actions return the folder path plus the confirmed name; folder actions and
    	// any other value return the folder's absolute path.
    	switch(intActionTarget){
    	case ACTION_PICK_FILE_READ:
    		intent.putExtra(EXTRA_RESULT_STRING, currentFolder.getPath() + File.separatorChar + fileSelected);
    		break;
    		
    	case ACTION_PICK_FILE_WRITE:
    		intent.putExtra(EXTRA_RESULT_STRING, currentFolder.getPath() + File.separatorChar + fileSelected);
    		break;
    		
    	default:
    		intent.putExtra(EXTRA_RESULT_STRING, currentFolder.getAbsolutePath());
    		break;
    	}
    	
    	// The caller receives the path under EXTRA_RESULT_STRING with RESULT_OK.
    	view.setResult(Activity.RESULT_OK, intent);
    	view.finish();
	}
	
	
	//================================== inner class ===============================================
	public class FileInfoNode{
		public String fileName = null;
		public boolean isFolder = false;
	}
	
	/**
	 * Pairs a drawable with the suffix string that selects it; getIconByName scans these in
	 * insertion order.
	 */
	public class IconNode{
		public Drawable icon = null;
		public String postScript = null;
		
		public void reset(Drawable in_icon, String in_postScript){
			this.icon = in_icon;
			this.postScript = in_postScript;
		}
	}
	//Class END -> FileBrowserModel

	@Override
	public void finalizeModel() {
		
	}
}
