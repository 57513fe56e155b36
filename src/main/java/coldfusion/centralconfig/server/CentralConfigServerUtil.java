/*
 * Keeps versioned copies of server settings files on disk, under one folder per server, then per
 * environment, then per numbered version. It serves these files back and pushes changes to the
 * registered nodes over HTTP. A store passes through a privileged wrapper to a synchronized
 * method. That method either writes into the latest version or opens a new one, seeds a new one
 * from a chosen environment and version or from the released files, writes the content, appends a
 * change record and posts the file to each node. Reads that miss a file fall back to lower
 * versions and then to the released files. The methods share static state: the time of the last
 * store, a CAR flag for each server id, and a down-node set that a background task refreshes.
 */
package coldfusion.centralconfig.server;

import static coldfusion.centralconfig.server.CentralConfigServerConstants.MINIMUM_VERSION;
import static coldfusion.centralconfig.server.CentralConfigServerConstants.MODULE;
import static coldfusion.centralconfig.server.CentralConfigServerConstants.NEO_FILES_FOLDER_CONTEXT;
import static coldfusion.centralconfig.server.CentralConfigServerConstants.REFRESH_CONTEXT;
import static coldfusion.centralconfig.server.CentralConfigServerConstants.RELEASE_FOLDER;
import static coldfusion.centralconfig.server.CentralConfigServerConstants.VERSION_CHANGE_DIFF_FILE;

import coldfusion.centralconfig.client.CentralConfigClientUtil;

import com.restfb.json.JsonArray;
import com.restfb.json.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CentralConfigServerUtil {
	private static final Logger logger = LogManager.getLogger(CentralConfigServerUtil.class);
	/**
	 * Time in milliseconds of the last store that changed content; stores within 2000 ms of it
	 * reuse the latest version folder.
	 */
	private static long time;
	/**
	 * CAR flag from the last content-changing store, for each server id; it is only written inside
	 * the synchronized store method.
	 */
	private static Map<Integer, Boolean> carMigrationStatusMap;
	/**
	 * Addresses that failed the last health check; each run replaces the whole set instead of
	 * changing it.
	 */
	private static Set<String> downNodes;
    /**
     * copyFile copies only files whose name starts with "neo" or appears in this list; any other
     * file is skipped without an error.
     */
    private static ArrayList<String> allowedNonNeoFiles;

	static {
		// Static blocks run in textual order, so the health-check task is scheduled before the
		// block below assigns the fields; its first run comes 5 seconds later.
		init();
	}
				
	static {
		time = 0;
		carMigrationStatusMap = new HashMap();
		downNodes = new HashSet<String>();
        allowedNonNeoFiles = new ArrayList<String>() {
            {
            	add("jvm.config");
            	add("memcachedcache.properties");
            	add("rediscache.properties");
            	add("cache.ccf");
            	add("quartz.properties");
            	add("license.properties");
        		add("graphql_serviceconfig.pom");
            }
        };

	}
	
	private static void init() {
		initNodesHealthCheck();
	}
	
	private static void initNodesHealthCheck() {
		// Single-thread scheduler: after a 5-second delay, checkNodesHealth runs every
		// nodesHealthCheckInterval seconds.
		ScheduledExecutorService ses = Executors.newScheduledThreadPool(1);
		Runnable task = () -> {
		    checkNodesHealth();
		};
		ses.scheduleAtFixedRate(task, 5, CentralConfigServerManager.nodesHealthCheckInterval, TimeUnit.SECONDS);	
	}
	
	/**
	 * Returns a JSON object that maps each environment folder of the server to its numeric version
	 * folders in ascending order, and drops non-numeric names. For example, dev holding 1, 10, 3
	 * and tmp gives {"dev":[1,3,10]}, sorted numerically rather than as text.
	 */
	public static String getEnvVersions(String server) {
		checkPathElement(server);
		String serverPath = NEO_FILES_FOLDER_CONTEXT + File.separator + server;
		String envFolders[] = new File(serverPath).list();
		JsonObject jObj = new JsonObject();
		if (envFolders != null) {
			for (String envFolder : envFolders) {
				String fullPath = NEO_FILES_FOLDER_CONTEXT + File.separator + server + File.separator  + envFolder;
				String versionFolders[] = new File(fullPath).list();
				List<Integer> versionFoldersList = new ArrayList<>();		
				for(String versionFolder : versionFolders) {
					try {
						versionFoldersList.add(Integer.parseInt(versionFolder));
					}
					catch(NumberFormatException e) {
						
					}
				}
				Collections.sort(versionFoldersList);
				JsonArray jAry = new JsonArray();
				for(Integer versionFolder : versionFoldersList) {
					jAry.put(versionFolder);
				}
				jObj.put(envFolder, jAry);				
			}
		}
		// Configured default environments that have no folder yet still appear, with an empty
		// array; the setting is split on commas, so "dev,prod" adds up to two keys.
		String defaultEnvironments = CentralConfigServerManager.environments;
		for(String defEnv : defaultEnvironments.split(",")) {
			if(!jObj.has(defEnv)) {
				jObj.put(defEnv, new JsonArray());
			}
		}
		return jObj.toString();
	}
	
	/**
	 * Returns the text of a settings file; version "-1" means the latest version. If the requested
	 * version lacks the file, it walks down to the nearest lower version that has it.
	 */
	public static String fetchCFSettingFile(String server,String environment,String version,String fileName) throws Exception {
		logDebug("Fetching : " + server + "," + environment + "," + version + "," + fileName);
		checkPathElement(server);
		checkPathElement(environment);
		checkPathElement(version);
		checkPathElement(fileName);
		// Creates the environment on first use, with version MINIMUM_VERSION seeded from the
		// released files, so the folder listing below normally has at least one version.
		createEnvFolderIfNotExist(server, environment);
		String fullPath = NEO_FILES_FOLDER_CONTEXT + File.separator + server + File.separator + environment;		
		String versionFolders[] = new File(fullPath).list();
		//Get latest version
		String latestVersion = getLatestVersion(versionFolders);
		if(version.equals("-1")) {
			version = latestVersion;
		}
		// With no version folders at all, the file is read from the released-files location
		// instead.
		if(versionFolders == null || versionFolders.length == 0) {
			fullPath = getReleasedFilesLocation() + File.separator + fileName;			
		}
		else {
			String path = fullPath + File.separator +  version + File.separator  +  fileName;
			File file = new File(path);
			// Example: asking for version 5 when the file was last written in version 3 checks 5,
			// then 4, then 3, and reads 3; going below MINIMUM_VERSION throws.
			while(!file.exists()) {
				int ver = Integer.parseInt(version);
				ver = ver-1;
				if(ver < MINIMUM_VERSION) {
					throw new Exception("Version folder not found for " + fileName);
				}
				version = ver + "";
				path = fullPath + File.separator +  version + File.separator  +  fileName;
				file = new File(path);
			}
			fullPath = path;
		}
		logDebug("Fetching : " + fileName + " at " + fullPath);
		// A failed read is logged and returns "", the same result as an empty file; the bytes are
		// decoded with the platform default charset.
		String data = "";
		try {
			data =  new String(Files.readAllBytes(Paths.get(fullPath)));
		} catch (IOException e) {
			logError(e);
		}		
		return data;
	}
	
	private static void createEnvFolderIfNotExist(String server,String profile) {
        try {
            // Runs the folder creation under doPrivileged so that it uses this class's own
            // permissions when a security manager is present; a PrivilegedActionException is
            // printed and swallowed.
            AccessController.doPrivileged ( 
              new PrivilegedExceptionAction() {
                public Object run() throws Exception { 
                	 _createEnvFolderIfNotExist(server,profile);
                     return null; 
                }
              }
            ); 
        } catch (PrivilegedActionException e) {
            e.printStackTrace();
        }	
	}
	
	/**
	 * Creates the root, server and environment folders one level at a time with mkdir. Only when
	 * the environment folder is new does it create version MINIMUM_VERSION and fill it with each
	 * client settings file.
	 */
	private static void _createEnvFolderIfNotExist(String server,String profile) {
		String fullPath = NEO_FILES_FOLDER_CONTEXT ;
		if(!(new File(fullPath).exists())) {
			logDebug("Creating folder : " + fullPath);
			new File(fullPath).mkdir();
		}
		fullPath = NEO_FILES_FOLDER_CONTEXT + File.separator + server ;
		if(!(new File(fullPath).exists())) {
			logDebug("Creating folder : " + fullPath);
			new File(fullPath).mkdir();
		}
		fullPath = fullPath + File.separator +  profile ;
		if(!(new File(fullPath).exists())) {
			logDebug("Creating folder : " + fullPath);
			new File(fullPath).mkdir();
			File newVersionFileFolder = new File(fullPath + File.separator + MINIMUM_VERSION);
			logDebug("Creating folder : " + newVersionFileFolder);
			newVersionFileFolder.mkdir();
			for(String cffilestr : CentralConfigClientUtil.cfSettingsFiles) {
				try {
					String rLocation = getReleasedFilesLocation();
					// jvm.config is taken from the bin folder beside lib, and quartz.properties
					// from the quartz subfolder of the released location; every other file comes
					// straight from the released location.
					if(cffilestr.equals("jvm.config")) {
						rLocation = getLib() + File.separator + ".." + File.separator + "bin" + File.separator;
					}
					if(cffilestr.equals("quartz.properties")) {
						rLocation = rLocation + File.separator + "quartz" + File.separator;
					}
					logDebug("Released files location : " + rLocation);
					File rLocationSettingFile = new File(rLocation + File.separator + cffilestr);
					copyFile(rLocationSettingFile, new File(newVersionFileFolder.getAbsolutePath() + File.separator +  cffilestr));
				} catch (Exception e) {
					logError(e);
				}
			}			
		}		
	}
	
	/**
	 * Returns "0" when the environment folder is missing or empty.
	 */
	public static String getLatestVersion(String server,String profile) {
		checkPathElement(server);
		checkPathElement(profile);
		String fullPath = NEO_FILES_FOLDER_CONTEXT + File.separator + server + File.separator + profile;		
		String versionFolders[] = new File(fullPath).list();
		//Get latest version
		return getLatestVersion(versionFolders);
	}
	
	
	
	public static String storeCFSettingFile(final String server,final String currentEnvironment,final String environmentToLoadFrom,
			final String versionToLoad,final String fileName,final String content,final int serverId,final String username,final String key,final String value,final String oldvalue,final String car) {
        try {
            // Returns the version written, "-2" when the content is unchanged, or null when the
            // privileged action fails.
            return (String) AccessController.doPrivileged ( 
              new PrivilegedExceptionAction() {
                public Object run() throws Exception { 
                  	 return _storeCFSettingFile(server,currentEnvironment,environmentToLoadFrom,
                  			versionToLoad,fileName,content,serverId,username,key,value,oldvalue,car);
    						}
              }
            ); 
        } catch (PrivilegedActionException e) {
            e.printStackTrace();
            return null;
        }

	}
	
	/**
	 * Synchronized so that concurrent stores cannot interleave the time check, the CAR map update
	 * and the version numbering read from disk. Returns "1" without touching disk when
	 * valuesAreEqual reports no change.
	 */
	public static synchronized String _storeCFSettingFile(final String server,final String currentEnvironment,final String environmentToLoadFrom,
			final String versionToLoad,final String fileName,final String content,final int serverId,final String username,final String key,String value,String oldvalue
			,final String car) {

		logDebug("Store for : " + server + "," + currentEnvironment + "," + environmentToLoadFrom + "," + versionToLoad + "," + fileName + "," + key);
			checkPathElement(server);
			checkPathElement(currentEnvironment);
			checkPathElement(environmentToLoadFrom);
			checkPathElement(versionToLoad);
			checkPathElement(fileName);
			String version = "1";
			if(valuesAreEqual(key,value,oldvalue)) {
				return version;
			}
			boolean newVersion = false;
		
			//Check time diff
			long ctime = System.currentTimeMillis();
			long diff = ctime-time;		
			if(diff > 2000) {
				newVersion = true;
			}
			logDebug("Time diff : " + key + " " + diff);
									
			// Boolean.valueOf yields true only for "true", ignoring case; null or any other text
			// yields false.
			Boolean carCurrent = Boolean.valueOf(car);
			Boolean carOld = carMigrationStatusMap.get(serverId);
			// Turning CAR on forces a new version. While CAR was on, a new version opens only when
			// it turns off; otherwise every write goes into the latest version whatever the time
			// difference.
			if((null == carOld || !carOld)  && carCurrent) {
				newVersion = true;
			}
			//new version at CAR shift only
			if(carOld != null && carOld == true) {
				if(!carCurrent) {
					newVersion = true;
				}
				else {
					newVersion = false;
				}
				
			}
			//Save the file
			createEnvFolderIfNotExist(server, currentEnvironment);
			String fullpath = NEO_FILES_FOLDER_CONTEXT + File.separator + server + File.separator + currentEnvironment;
			File file = new File(fullpath);
			String versionFolders[] = file.list();
			//Get latest version
			int latestVersion = Integer.parseInt(getLatestVersion(versionFolders));
			if(newVersion) {
				version = latestVersion + 1 + "";
			}
			else {
				version = latestVersion + "";
			}
			logDebug("Create new version : " + newVersion + ". Version : " + version);
			
			boolean copyFiles = true;
			// Loading from the same environment's latest version skips seeding all settings files;
			// the new folder then receives only the changed file, and reads of the other files
			// fall back to lower versions.
			if(currentEnvironment.equals(environmentToLoadFrom) && versionToLoad.equals("-1")) {
				copyFiles = false;
			}
			logDebug("Copy files : " + copyFiles);
			
			
			String currentFileData = "";
			try {
				currentFileData = fetchCFSettingFile(server, currentEnvironment, "-1", fileName);
			} catch (Exception e2) {
				logError(e2);
			}
			// Identical content returns "-2" before the time and the CAR map are updated, so an
			// unchanged store does not delay the next new version.
			if(currentFileData.equals(content)) {
				return "-2";
			}
			logDebug("Content has changed");
			//Content has changed			
			time = ctime;
			carMigrationStatusMap.put(serverId, carCurrent);
			// Normalizes the change values, where isNull also treats the text "null" as null. Both
			// absent gives empty strings, only the old value absent gives "ADDITION", and only the
			// new value absent gives "DELETION". The text "copy" is replaced by the whole new or
			// current file.
			if(isNull(value) && isNull(oldvalue)) {
				value = "";
				oldvalue = "";
			}
			if(!isNull(value) && (isNull(oldvalue))) {
				oldvalue = "ADDITION";
			}
			if(isNull(value) && !(isNull(oldvalue))) {
				value = "DELETION";
			}
			if(value.equals("copy")) {
				value = content;
			}
			if(oldvalue.equals("copy")) {
				oldvalue = currentFileData;
			}

			auditLog(server, currentEnvironment, fileName, username, key, value, oldvalue);
			// Finds the source of the current file: the latest version folder, or the released
			// location when no version exists. It then walks down to the highest version at or
			// above MINIMUM_VERSION that holds the file.
			String currentVersionFile = latestVersion +  "";
			String currentVersionFolder = fullpath + "/" + currentVersionFile;
			if(latestVersion == 0) {
				currentVersionFolder = getReleasedFilesLocation();
			}
			File cvfile = new File(currentVersionFolder + File.separator + fileName);
			while(!cvfile.exists() && Integer.parseInt(currentVersionFile) > MINIMUM_VERSION) {	
				currentVersionFile = Integer.parseInt(currentVersionFile) - 1 + "";
				currentVersionFolder = fullpath + "/" + currentVersionFile;
				cvfile = new File(currentVersionFolder + File.separator + fileName);
			}		
			String versionfullpath = fullpath + File.separator +  version;
			file = new File(versionfullpath);
			logDebug("Version full path : " + versionfullpath);
			// Only a new version folder is created and seeded; when the latest version is reused,
			// this block is skipped and the file is simply overwritten.
			if(!file.exists()) {
				file.mkdir();
				try {
					if(copyFiles) {
						for(String cffilestr : CentralConfigClientUtil.cfSettingsFiles) {
							try {
								// Each settings file comes from the requested environment and
								// version, falling back to lower versions and then to the released
								// files.
								File rFile = findFileRecursively(server,environmentToLoadFrom,versionToLoad,cffilestr,versionfullpath);
								copyFile(rFile, new File(versionfullpath + File.separator +  cffilestr));
							} catch (Exception e) {
								logError(e);
							}
						}	
					}
					// With no earlier version, the whole released folder is copied, subject to
					// copyFile's name filter; otherwise only the changed file is copied from the
					// source version.
					if(latestVersion == 0) {
						copyDirectory(new File(currentVersionFolder), new File(versionfullpath));
					}
					else {
						copyFile(new File(currentVersionFolder + File.separator  +  fileName), new File(versionfullpath + File.separator  +  fileName));
					}
								
				} catch (IOException e) {
					logError(e);
				}			
			}
			String filefullpath = versionfullpath + File.separator + fileName;
			file = new File(filefullpath);
			if(!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e1) {
					logError(e1);
				}		
			}
			
			if(!currentFileData.equals(content)) {
				saveFile(content, filefullpath);
				saveVersionChanges(versionfullpath,fileName,username,key,value,oldvalue);
				// Writes the content, appends the change record to the version's change file, then
				// posts the saved file to the nodes.
				broadCast(fileName,serverId,filefullpath);			
			}
		
		return version;
	}
	
	
	/**
	 * Treats keys starting with "cfsetup_" and the listed file keys as always changed. Otherwise
	 * it compares the values as text and then as numbers truncated to int: "3.7" and "3" count as
	 * equal, "abc" and "abd" fail to parse and count as different, and a null value counts as
	 * different.
	 */
	private static boolean valuesAreEqual(String key,String value,String oldvalue) {
		//always save for cf files
		if (key != null) {
			if (key.startsWith("cfsetup_") || key.equals("license.properties") || key.equals("push")
					|| key.equals("jvm.config"))
				return false;
		}

		if (value == null || oldvalue == null)
			return false;
		
		try {
			if(value.equals(oldvalue)) {
				return true;
			}
			int v1 = (int) Double.parseDouble(value);
			int v2 = (int) Double.parseDouble(oldvalue);
			if(v1 != v2) {
				return false;
			}
			
		}
		catch(Exception e) {
			return false;
		}

		return true;
	}
	
	/**
	 * Appends one change object to the version's change file, which holds
	 * {"changes":[...],"timestamp":...}; the timestamp is overwritten on each append. A null or
	 * "null" key records nothing.
	 */
	private static void saveVersionChanges(String versionfullpath,String fileName,String username,String vkey,String value,String oldvalue) {
		JsonObject metadata = new JsonObject();
		if(isNull(vkey)) {
			return ;
		}
		JsonObject changeObj = new JsonObject();
		changeObj.put("key", vkey);
		changeObj.put("filename", fileName);
		changeObj.put("username", username);
		changeObj.put("value", value);
		changeObj.put("oldvalue", oldvalue);
		
		String changeFile = versionfullpath + File.separator + VERSION_CHANGE_DIFF_FILE;
		if(!(new File(changeFile).exists())) {
			try {
				new File(changeFile).createNewFile();
			} catch (IOException e1) {
				logError(e1);
			}
		}
		String data = null;
		try {
			data = new String(Files.readAllBytes(Paths.get(changeFile)));
		} catch (IOException e) {
			logError(e);
		}
		JsonArray changes = new JsonArray();
		// An empty or new change file starts a fresh array; otherwise the existing object and its
		// "changes" array are extended.
		if(data != null && data.length() > 0) {
			metadata = new JsonObject(data);
			changes = metadata.getJsonArray("changes");		
		}
		changes.put(changeObj);
		metadata.put("changes", changes);
		metadata.put("timestamp", new Date().toLocaleString());
		saveFile(metadata.toString(), changeFile);
	}
	
	/**
	 * Collects the change files of versions from the latest down to 1, keyed by version number;
	 * versions without a change file are left out.
	 */
	public static JsonObject getVersionChanges(String server,String env) {
		checkPathElement(server);
		checkPathElement(env);
		String latestVersion = getLatestVersion(server,env);
		int iLatestVersion = Integer.parseInt(latestVersion);
		JsonObject jObj = new JsonObject();
		for(int i=iLatestVersion;i>0;i--) {
			String fullpath = NEO_FILES_FOLDER_CONTEXT + File.separator + server + File.separator + env;
			String changeFile = fullpath + File.separator + i  + File.separator + VERSION_CHANGE_DIFF_FILE;
			if(new File(changeFile).exists()) {
				String data = null;
				try {
					data = new String(Files.readAllBytes(Paths.get(changeFile)));
				} catch (IOException e) {
					logError(e);
				}
				JsonObject obj = new JsonObject(data);
				jObj.put(i+"", obj);
			}
		}
		return jObj;
	}
	
	
	/**
	 * Removes a whole version folder; later reads of its files fall back to lower versions.
	 */
	public static void deleteVersion(String server,String env,String version) {
		checkPathElement(server);
		checkPathElement(env);
		checkPathElement(version);
		String versionFolder = NEO_FILES_FOLDER_CONTEXT + File.separator + server + File.separator + env + File.separator + version;
		logDebug("Delete version" + versionFolder);
		deleteDirectoryRecursively(versionFolder);
	}
	
	private static boolean deleteDirectoryRecursively(final String directoryForDeleteS) {	
		final File directoryForDelete = new File(directoryForDeleteS);	
	    try {
            AccessController.doPrivileged ( 
              new PrivilegedExceptionAction() {
                public Object run() throws Exception { 
                	 return _deleteDirectoryRecursively(directoryForDelete);
                }
              }
            );
        } catch (PrivilegedActionException e) {
            logError(e);
        }	
	    return false;
	}
	
	/**
	 * Depth-first, so children are removed before their parent, because Files.delete fails on a
	 * non-empty directory. A child that cannot be deleted makes the parent deletion fail, and that
	 * failure is returned as false.
	 */
	private static boolean _deleteDirectoryRecursively(File directoryForDelete) {
	    File[] files = directoryForDelete.listFiles();
	    if (files != null) {
	        for (File file : files) {
	            _deleteDirectoryRecursively(file);
	        }
	    }
	    try {
			Files.delete(Paths.get(directoryForDelete.getAbsolutePath()));
		} catch (IOException e) {
			return false;
		}
	    return true;
	}
	
	
	/**
	 * Posts the action to the refresh endpoint of each node. makePost logs its own errors, so one
	 * unreachable node does not stop the others, while a bad node entry ends the loop through the
	 * outer catch. Query values are appended without URL encoding.
	 */
	public static String doAction(String clus,String env,int serverId,String action,String param) {
		logDebug("Do action " + clus + "," + env + "," + action + "," + param);
		try {
			JsonArray nodes = getNodes();
			for(int i=0;i<nodes.length();i++) {
				JsonObject jobj = nodes.getJsonObject(i);
				jobj.getString("ccssecretkey");
				String server = jobj.getString("server");
				String port = jobj.getString("port");
				String jee = jobj.optString("jeecontext", "");
				String address = getAddress(server,jee,port);
				String url = "http://" + address + "/" + REFRESH_CONTEXT + "?action=" + action + "&serverid=" + serverId + "&param1=" + param;
				makePost(url, "");				
			}
		} catch (Exception e) {
			logError(e);
		}	
		return "";
	}
	
	private static boolean isNull(String value) {
        return value == null || "null".equals(value);
    }
	
	/**
	 * Accepts only a single name directly under the base folder. "a/b" has parent base/a, "../x"
	 * normalizes outside the base, and an empty name resolves to the base itself, so each is
	 * rejected; null becomes the text "null", which passes.
	 */
	private static void checkPathElement(String name) {
		Path base = Paths.get(NEO_FILES_FOLDER_CONTEXT).toAbsolutePath().normalize();
		Path child = base.resolve(String.valueOf(name)).normalize();
		if (!base.equals(child.getParent())) {
			throw new IllegalArgumentException("Invalid path element : " + name);
		}
	}
	
	private static void auditLog(String server, String currentEnvironment, String file, String username, String key,
			String value, String oldvalue) {
		// Audit lines are written only at the "audit" or "debug" log level; a null key or the
		// listed value pairs produce no line.
		if (CentralConfigServerManager.logLevel.equals("audit") || CentralConfigServerManager.logLevel.equals("debug")) {
			if (key == null || key.equals("null"))
				return;
			if (value.equals("false") && oldvalue.equals("null"))
				return;
			if (value.equals("") && oldvalue.equals("null"))
				return;
			logger.info("Server : " + server + ",Env : " + currentEnvironment + ",filename : " + file
					+ ",Author : " + username + ", key : " + key + ", oldvalue : " + oldvalue
					+ ", value:" + value);
		}
	}
	
	public static void logError(Exception e) {
		logger.error(e);
	}
		
	private static void logDebug(String e) {
		if (CentralConfigServerManager.logLevel.equals("debug")) {
			logger.debug(e);
		}
	}
	
	/**
	 * Prefers the lib folder, falling back to the release folder under the settings root. The
	 * trailing separator means callers' paths contain a doubled separator, which File accepts.
	 */
	private static String getReleasedFilesLocation() {
		String folder = getLib() + File.separator;
		if (!new File(folder).exists()) {
			folder = NEO_FILES_FOLDER_CONTEXT + File.separator+RELEASE_FOLDER+ File.separator;
		}
		return folder;
	}
	
	
	/**
	 * Resolves "-1" to the latest version, then walks down. Below MINIMUM_VERSION it returns the
	 * released file without checking that the file exists, so the caller's copy fails and logs in
	 * that case.
	 */
	private static File findFileRecursively(String server,String loadProfile,String loadVersion,String cffilestr,String fullpath) throws Exception {
		if(loadVersion.equals("-1")) {
			loadVersion = getLatestVersion(server,loadProfile);
		}
		String icurrentVersionFile = loadVersion;
		String loadFolder = NEO_FILES_FOLDER_CONTEXT + File.separator + server + File.separator + loadProfile;
		String icurrentVersionFolder = loadFolder + File.separator + loadVersion;
		
		
		File cffile = new File(icurrentVersionFolder + File.separator + cffilestr);
		while(!cffile.exists()) {
			int ver = Integer.parseInt(icurrentVersionFile);
			ver = ver-1;
			if(ver >= MINIMUM_VERSION) {
				icurrentVersionFile = ver + "";
				icurrentVersionFolder = loadFolder + "/" + icurrentVersionFile;
				cffile = new File(icurrentVersionFolder + File.separator + cffilestr);	
			}
			else  {
				String releaseFolder = getReleasedFilesLocation();
				String releaseFile = releaseFolder + File.separator + cffilestr;
				cffile = new File(releaseFile);
				logDebug("Loading settings from : " + releaseFile + " as " + icurrentVersionFolder + " does not exist" );
				break;
			}
		}
		return cffile;
		
	}
	
	/**
	 * Returns the largest numeric folder name as text, or "0" for null or empty input;
	 * {"1","4","2"} gives "4". A non-numeric entry throws NumberFormatException, so environment
	 * folders must contain only numeric names.
	 */
	private static String getLatestVersion(String[] versionFolders) {
		int v = 0;
		if(null != versionFolders) {
			for(String versionFolder : versionFolders) {
				if(Integer.parseInt(versionFolder) > v) {
					v = Integer.parseInt(versionFolder);
				}
			}		
		}
		return v + "";
	}
	
	/**
	 * FileWriter truncates any existing file and uses the platform charset; the second close in
	 * finally has no effect once the writer is already closed.
	 */
	private static void saveFile(String data,String path) {
		logDebug("Saving file " + path);
		FileWriter fw = null;
		try {
			fw = new FileWriter(path);
			fw.write(data);
			fw.close();
		} catch (IOException e) {
			logError(e);
		}
		finally {
			if(null != fw) {
				try {
					fw.close();
				} catch (IOException e) {
					logError(e);
				}
			}
		}
	}
	

	public static void addDiscoveredNodes(String node) {
		CentralConfigServerManager.addDiscoveredNode(node);
	}
	
	/**
	 * Prefers config/nodes.txt relative to the working directory, else
	 * lib/config/nodes.properties. The file must hold a JSON array of objects with server, port
	 * and ccssecretkey, plus an optional jeecontext. A missing or empty file gives an empty array;
	 * a JSON parse error is not an IOException and reaches the caller.
	 */
	public static JsonArray getNodes() {
		String nodes = "config/nodes.txt";
		JsonArray jary = new JsonArray();
		if(!new File(nodes).exists()) {
			nodes = getLib() + File.separator + CentralConfigServerConstants.CONFIG_FOLDER + File.separator + "nodes.properties";
		}
		if(new File(nodes).exists()) {
			String nodesstr = "";
			try {
				nodesstr = new String(Files.readAllBytes(Paths.get(nodes)));
				if(nodesstr.length() > 0) {
					jary = new JsonArray(nodesstr);
				}
			} catch (IOException e) {
				logError(e);
			}		
		}
		return jary;
	}
	
	/**
	 * Space-separated with a trailing space; the order follows HashSet iteration and is not fixed.
	 */
	public static String getDownNodes() {
		String dn = "";
		for(String downnode : downNodes)  {
			dn += downnode + " ";
		}
		return dn;	
	}
	
	/**
	 * Builds a fresh set and swaps it in at the end, so readers see either the previous set or a
	 * complete new one; if reading the nodes fails, the previous set stays.
	 */
	private static void checkNodesHealth() {
		Set<String> idownNodes = new HashSet<String>();
		try {
			JsonArray nodes = getNodes();
			logDebug("Checking node " + nodes.toString());
			for(int i=0;i<nodes.length();i++) {
				JsonObject jobj = nodes.getJsonObject(i);
				jobj.getString("ccssecretkey");
				String server = jobj.getString("server");
				String port = jobj.getString("port");
				String jee = jobj.optString("jeecontext", "");
				String address = getAddress(server,jee,port);
				String url = "http://" + address + "/" + REFRESH_CONTEXT + "?action=serverstatus";
				logDebug("Checking status " + url);
				HttpGet get = new HttpGet(url);
				try(CloseableHttpClient httpClient = HttpClients.createDefault();
						CloseableHttpResponse response = httpClient.execute(get);					
					){
					// Any response, whatever its status, counts as up; only an exception marks the
					// address down. The body is read so that the connection is released.
					EntityUtils.toString(response.getEntity());
				}
				catch(Exception ex) {
					idownNodes.add(address);
					logDebug(address + " is down");
					logError(ex);
				}

			}
			downNodes = idownNodes;
		} catch (Exception e) {
			logError(e);
		}
	}
	
	
	private static void broadCast(String fileName,int serverId,String fullpath) {
		try {
			JsonArray nodes = getNodes();
			logDebug("Broadcast to " + nodes.toString());
			for(int i=0;i<nodes.length();i++) {
				JsonObject jobj = nodes.getJsonObject(i);
				jobj.getString("ccssecretkey");
				String server = jobj.getString("server");
				String port = jobj.getString("port");
				// Without a default, a missing jeecontext may come back as null, which getAddress
				// ignores.
				String jee = jobj.optString("jeecontext");
				String address = getAddress(server,jee,port);
				String url = "http://" + address + "/" + REFRESH_CONTEXT + "?" + MODULE + "=" + fileName + "&serverid=" + serverId;
				logDebug("Broadcasting to " + url);
				// The file is read again for each node; a read error ends the loop for all
				// remaining nodes.
				makePost(url, new String(Files.readAllBytes(Paths.get(fullpath))));				
			}
		} catch (Exception e) {
			logError(e);
		}		
	}
	
	/**
	 * Examples: ("h", "", "") gives "h", and ("h", "ctx", "8500") gives "h:8500/ctx". port must
	 * not be null.
	 */
	public static String getAddress(String server,String jee,String port) {
		String address = "";
		if(port.length() == 0) {
			address = server;
		}
		else {
			address = server + ":" + port;
		}
		if(jee != null && jee.length() > 0) {
			address = address + "/" + jee;	
		}		
		return address;
	}
	
	/**
	 * Returns the third colon-separated field: "a:b:c" gives "c". Fewer than three fields throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String getSecretkey(String str) {
		String split[] = str.split(":");
		return split[2];
	}
	
	/**
	 * Uses a new client for each call and reads and discards the response body. Errors are logged,
	 * not thrown; if building the entity fails, the POST is still sent without a body.
	 */
	public static void makePost(String url,String data) {
		HttpPost post = new HttpPost(url);
		
		try {
			post.setEntity(new StringEntity(data));			
		} catch (UnsupportedEncodingException e) {
			logError(e);
		}
		try(CloseableHttpClient httpClient = HttpClients.createDefault();
				CloseableHttpResponse response = httpClient.execute(post);
				
				){
				 EntityUtils.toString(response.getEntity());
		}
		catch(Exception ex) {
			logError(ex);
		}
	}
	
	
	/**
	 * Returns the response body, or "" on any failure.
	 */
	public static String makeGet(String url) {
		HttpGet get = new HttpGet(url);
		String content = "";
		try(CloseableHttpClient httpClient = HttpClients.createDefault();
				CloseableHttpResponse response = httpClient.execute(get);			
			){
			content = EntityUtils.toString(response.getEntity());
		}
		catch(Exception ex) {
			logError(ex);
		}
		return content;
	}
	
	
	/**
	 * Creates each destination directory and recurses through copyDirectoryCompatibilityMode;
	 * subdirectories are created even when copyFile skips all of their files.
	 */
	private static void copyDirectory(File sourceDirectory, File destinationDirectory) throws IOException {
	    if (!destinationDirectory.exists()) {
	        destinationDirectory.mkdir();
	    }
	    for (String f : sourceDirectory.list()) {
	        copyDirectoryCompatibilityMode(new File(sourceDirectory, f), new File(destinationDirectory, f));
	    }
	}
	
	public static void copyDirectoryCompatibilityMode(File source, File destination) throws IOException {
	    if (source.isDirectory()) {
	        copyDirectory(source, destination);
	    } else {
	        copyFile(source, destination);
	    }
	}

	/**
	 * Copies with a 1 KB buffer and overwrites the destination; a name that is filtered out
	 * produces no file and no error.
	 */
	private static void copyFile(File sourceFile, File destinationFile)
	        throws IOException {
		logDebug("Copying files from : " + sourceFile.getAbsolutePath() + " to : " + destinationFile.getAbsolutePath());
	    String fileName = sourceFile.getName();
	    // only neo files and the allowed non-neo files are copied
	    if(fileName.startsWith("neo") || allowedNonNeoFiles.contains(fileName)) {
	        
		    try (InputStream in = new FileInputStream(sourceFile);
		         OutputStream out = new FileOutputStream(destinationFile)) {
		        byte[] buf = new byte[1024];
		        int length;
		        while ((length = in.read(buf)) > 0) {
		            out.write(buf, 0, length);
		        }
		    }
	    }
	}
	
    public static String getLib() {
        return CentralConfigServerManager.getLib();
    }
    
	public static void setServerStatus(boolean started) {

        try {
            AccessController.doPrivileged ( 
              new PrivilegedExceptionAction() {
                public Object run() throws Exception { 
                 	 _setServerStatus(started);
                     return null; 
                }
              }
            ); 
        } catch (PrivilegedActionException e) {
            e.printStackTrace();
        }
	}
	
	public static void _setServerStatus(boolean started) {
		logDebug("Set server status " + started);
		// The status file's presence marks the server as started; the result of the delete is not
		// checked.
		File file = new File(getLib() + File.separator + CentralConfigServerConstants.CONFIG_FOLDER + File.separator+ "status");
		if(started) {
 	    	if(!(file.exists())) {
	 	    	try {
					file.createNewFile();
				} catch (IOException e) {
					logError(e);
				}
 	    	}
		}
		else {
			file.delete();
		}
	}
	
}
