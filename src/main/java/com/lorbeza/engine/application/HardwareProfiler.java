/*
 * Gathers device facts for the engine: identifiers, RAM, the highest CPU max frequency, data
 * storage size, OS and build fields, ABIs and network type. Most getters query the current
 * activity's system services or Build fields afresh on each call. The only cached value is the
 * advertising id, which an AsyncTask started in the constructor fetches in the background. CPU
 * frequency is read by running cat on each core's sysfs file.
 */
package com.lorbeza.engine.application;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.io.InputStream;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

public class HardwareProfiler
{
	/**
	 * Set by the task's onPostExecute, or by getAdvertisingId when it waits for the task; null
	 * until either has run.
	 */
	private String m_advertisingId;
	private AsyncTask<Void, Void, String> m_advertisingIdGetter;

	public HardwareProfiler()
	{
		Application.trace("Initializing HardwareProfiler");
		// The task is built and started in the constructor, so the lookup is usually finished
		// before getAdvertisingId asks for it; an AsyncTask runs only once per object.
		m_advertisingIdGetter = new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... params)
			{
				// Stays empty when the lookup throws, so callers get "" rather than an exception.
				String id = "";
				try
				{
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ActivityManager.getActivity());
					id = adInfo.getId();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				return id;
			}
			
			@Override
			protected void onPostExecute(String token)
			{
				m_advertisingId = token;
			}
		};
		m_advertisingIdGetter.execute();
	}
	
	/**
	 * get the device id
	 */
	public final String getDeviceId()
	{
		String android_id = Settings.Secure.getString(ActivityManager.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		return android_id;
	}

	/**
	 * get the RAM size
	 */
	public final String getTotalRAM()
	{

		Long totalSize;
		android.app.ActivityManager actManager = (android.app.ActivityManager) ActivityManager.getActivity()
				.getSystemService(Context.ACTIVITY_SERVICE);
		android.app.ActivityManager.MemoryInfo memInfo = new android.app.ActivityManager.MemoryInfo();
		actManager.getMemoryInfo(memInfo);
		// totalMem is in bytes and is divided by 1,000,000 with integer truncation, e.g.
		// 3,912,345,678 gives "3912".
		totalSize = (memInfo.totalMem) / 1000000;
		return Objects.toString(totalSize,null);
	}
	/**
	 * Get the CPU target frequency, the highest max frequency among the CPU cores.
	 */
	public String getCPUFrequency() {
		File[] cpus = getCPUs();
		String maxfreq = "0";
		int max = 0;
		for(int i = 0; i < cpus.length; i++) {
		    String path = cpus[i].getAbsolutePath() + "/cpufreq/cpuinfo_max_freq";
		    String freq =  (cmdCat(path)).replaceAll("\\s+","").replaceAll("(\\r|\\n)","");
			
			int num = 0;
		    // An empty read, for example when cmdCat failed, counts as 0 and never wins.
		    if (!freq.isEmpty()){
		    	num = Integer.parseInt(freq);
		    }
		    
		    // Keeps the raw string of the largest value so it can be parsed again below.
		    if (num > max) {
		    	max = num;
		    	maxfreq = freq;
		    }
		}
		// cpuinfo_max_freq is in kHz, so 2,400,000 becomes 2.4 (GHz); with no readable core, "0"
		// yields "0.0".
		Double dFreq = Double.parseDouble(maxfreq) / 1000000;
		
		
		return Objects.toString(dFreq,null);
	}
	private final File[] getCPUs() {
		// Only entries named cpu plus digits match, such as cpu0 or cpu7, which skips siblings
		// like cpufreq.
		File dir = new File("/sys/devices/system/cpu/");
		class CpuFilter implements java.io.FileFilter {
		    @Override
		    public boolean accept(File pathname) {
		        if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
		            return true;
		        }
		        return false;
		    }
		}
		File[] files = dir.listFiles(new CpuFilter());
		return files;
	}
	private final String cmdCat( String f ){
	    // Runs an external cat, reads its output byte by byte as chars and returns "" on any
	    // exception.
	    String[] command = {"cat",f};
	    StringBuilder cmdReturn = new StringBuilder();

	    try {
	        ProcessBuilder processBuilder = new ProcessBuilder(command);
	        Process process = processBuilder.start();

	        InputStream inputStream = process.getInputStream();
	        int c;
	        while ((c = inputStream.read()) != -1) {
	            cmdReturn.append((char) c);
	        }
	        inputStream.close();
	        // Output is drained before waiting, so the process is not left blocked on a full pipe.
	        process.waitFor();

	    } catch (Exception e) {
	        e.printStackTrace();
	        return "";
	    }

	    return cmdReturn.toString();
	}
	/**
	 * Get the total storage size
	 */
	public final String getStorageSize()
	{
		 File path = Environment.getDataDirectory();
		 StatFs stat = new StatFs(path.getPath());
		 long blockSize = stat.getBlockSizeLong();
		 long totalBlocks = stat.getBlockCountLong();

		 // Multiplies before dividing to keep precision; 15,625,000 blocks of 4,096 bytes give
		 // 64,000,000,000 and then "64".
		 long total = totalBlocks * blockSize / 1000000000;
		 return Objects.toString(total,null);
	}
	/**
	 * get the Global unique identifier
	 */
	public final String createUUID()
	{
		// A new random id on every call; nothing is stored.
		UUID googleuuid = UUID.randomUUID();
		return googleuuid.toString();
	}
    
	/**
	 * Get the advertising identifier.
	 */
	public final String getAdvertisingId()
	{
		try
		{
			// get() blocks until the background task ends; if it throws, the earlier value
			// (possibly null) is returned.
			m_advertisingId = m_advertisingIdGetter.get();
		}
		catch(Exception e)
		{
			// So we dont have a valid id to return...
		}
		return m_advertisingId;
	}
	
	/**
	 * get the device model
	 */
	public final String getDeviceModel()
	{
		String model = Build.MODEL;
		return model;
	}
	/**
	 * get the version code
	 */
	public final int getVersionCode()
	{
		return Build.VERSION.SDK_INT;
	}
	/**
	 * get the version name
	 */
	public final String getVersionTag()
	{
        return Build.VERSION.RELEASE;
	}
	/**
	 * get the Brand name
	 */
	 public final String getBrandName() {
		  String brand = Build.BRAND;
		  return brand;
	}
	 /**
	 * get the Model name
	 */
	 public final String getModelName() {
		  String model = Build.MODEL;
		  return model;
	}
	 /**
	  * get Abi according the the current architecture
	  */
	 public final String[] getSupportedABIs()
	 {
		 return Build.SUPPORTED_ABIS;
	 }
	 
	/**
	 * Passed as legacy network type ids to getNetworkInfo(int).
	 */
	private static final int NETWORK_ID_MOBILE = 0;
	private static final int NETWORK_ID_WIFI = 1;

	public final String getNetworkType()
	{
		ConnectivityManager conMan = (ConnectivityManager)ActivityManager.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMan != null)
		{
			// Wi-Fi is checked first, so a device connected to both reports "WIFI".
			if ((conMan.getNetworkInfo(NETWORK_ID_WIFI) != null) && (conMan.getNetworkInfo(NETWORK_ID_WIFI).getState() == NetworkInfo.State.CONNECTED))
				return "WIFI";
			else if ((conMan.getNetworkInfo(NETWORK_ID_MOBILE) != null) && (conMan.getNetworkInfo(NETWORK_ID_MOBILE).getState() == NetworkInfo.State.CONNECTED))
				return "MOBILE";
		}

		// Reached when the service is unavailable or neither network is connected.
		return "NONE";
	}
}
