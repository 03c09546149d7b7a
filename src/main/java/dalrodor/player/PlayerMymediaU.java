/*
 * Downloads a per-account data file from an HTTP server on a background thread and keeps it on
 * local storage, and can also ask the server whether an account is accepted. The three public
 * entry points each start one GetMyDalroDorThread with load type 0 (check), 1 (download) or 2
 * (update). The thread reads "account<TAB>password" credentials, sends a hand-built GET through
 * PlayerNetwork, follows a single 301/302 redirect by calling itself again, streams the response
 * into a temp file, validates it and renames it over mymediau.dat. The result code goes through
 * mHandler to the listener as message 24, 26 or 28, and static helpers resolve the storage path
 * and inspect the stored file and settings.
 */
package dalrodor.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import dalrodor.player.common.Lan;
import dalrodor.player.common.PlayerNetwork;

/**
 * Holds the credentials, the temp and final files and the running worker thread, so only one
 * check/download/update can run per instance at a time.
 */
public class PlayerMymediaU
{
	// MYMEDIAU缓存大小最小值
	static public final int mnMinSize = 20;
	
	private Context mContext = null;
	/**
	 * Sent as the VER query parameter, but only for download and update requests.
	 */
	private int mnVersionCode = 0;
	// MYMEDIAU
	private File mFileMyDalroDor = null;
	// 载入MYMEDIAU时候的临时缓存(成功后才重命名为mFileMyDalroDor)
	private File mfMyDalroDorTemp = null;
	// 向Http服务器请求的地址(完整版本)
	private final String mDALRODOR_URL = "/embedded/GetmyU_Android.php";
	// 向Http服务器请求的地址（验证是否存在版本）
	private final String mDALRODOR_URL_CHECK = "/embedded/CheckmyU_Android.php";
	// 设定添加Mymediau帐号时的临时帐号
	String msCheckAccount = null;
	// MYMEDIAU帐号
	String msAccount = null;
	// MYMEDIAU密码
	String msPassword = null;
	/**
	 * One connection at a time: each request opens it and always calls Tcp_Close before a redirect
	 * is followed.
	 */
	private PlayerNetwork mNetwork = null;
	// 向Http服务器请求数据用的头
	private String[] mGet_req_head = 
	{
		"User-Agent: Mozilla/5.0\r\n",
		"Accept: */*\r\n",
		"Accept-Language: zh-tw\r\n",
		"Accept-Charset: utf-8\r\n"
	};
	
	// 载入MymediaU的线程
	private GetMyDalroDorThread mGetMyDalroDorThread = null;
	private OnMymediaUListener mOnMymediaUListener = null;
	
	/**
	 * Created with the no-argument constructor, so it delivers messages on the looper of the
	 * thread that built this object, and the listener is called there rather than on the worker
	 * thread.
	 */
	private Handler mHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				// 24 is the account-check result, 26 the download result and 28 the update result;
				// arg1 is the result code and a nonzero arg2 means the local file was deleted.
				case 24:
				case 26:
				case 28:
					if(mOnMymediaUListener != null)
						mOnMymediaUListener.onMymediaUUpdate(msg.what, msg.arg1, msg.arg2 != 0);
					break;
			}
			super.handleMessage(msg);
		}
		
	};
	
	PlayerMymediaU(Context ctx, int nVersionCode)
	{
		mContext = ctx;
		mnVersionCode = nVersionCode;
		mNetwork = new PlayerNetwork();
	}
	
	/**
	 * A set_storage_location of 1 selects the internal database directory, and any other value
	 * selects the fixed external directory. Callers append the file name straight onto the result,
	 * so it is used as a prefix. Null is returned only when mkdir throws SecurityException; if
	 * mkdir just returns false, the path is still returned.
	 */
	public static String getMyDalroDorDirPath(Context ctx)
	{
		// 取得是否只允许从内部存储空间读取
		String sDirPath;
		
		SharedPreferences aSP = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		int nLocation = aSP.getInt("set_storage_location", 0);
		if(nLocation == 1)
			sDirPath = PlayerDBOperate.getInternalDBPath(ctx);
		else
			sDirPath = "/sdcard/dalrodor/";
		File fp = new File(sDirPath);
		if(!fp.exists()) 
		{
			try
			{
				fp.mkdir();
			}
			catch(SecurityException ex)
			{
				ex.printStackTrace();
				sDirPath = null;
			}
		}
		return sDirPath;	
	}
	
	/**
	 * For example, the external setting gives "/sdcard/dalrodor/" + "mymediau.dat".
	 */
	public static String getMyDalroDorFilePath(Context ctx)
	{
		String sDirPath = getMyDalroDorDirPath(ctx);
		if(sDirPath == null)
			return null;
		else
			return sDirPath + "mymediau.dat";
	}
	
	/**
	 * Only builds the File object without touching the disk, and returns null when the directory
	 * path could not be resolved.
	 */
	private static File initMyDalroDorFile(Context ctx)
	{
		File fileMyDalroDor = null;
		String sMyDalroDorPath = getMyDalroDorFilePath(ctx);
		if(sMyDalroDorPath == null)
			return fileMyDalroDor;
		fileMyDalroDor = new File(sMyDalroDorPath);
        return fileMyDalroDor;
	}
	
	// 验证MYMEDIAU文件是否存在并且大于最小值
	public static boolean isMyDalroDorFileValid(Context ctx)
	{
		boolean bRet = false;
		
		String sMyDalroDorPath = getMyDalroDorFilePath(ctx);
		if(sMyDalroDorPath == null)
			return bRet;
		
		File fp = new File(sMyDalroDorPath);
		
		do
		{
			if(fp == null)
				break;
			if(fp.exists() && fp.length() > mnMinSize)
			{
				bRet = true;
				break;
			}
		}while(false);
		return bRet;
	}
	
	// 删除MYMEDIAU文件
	public static void deleteMyDalroDorFile(Context ctx)
	{
		File fileMyDalroDor = initMyDalroDorFile(ctx);
		if(fileMyDalroDor == null)
			return;
		
		do
		{
			if(!fileMyDalroDor.exists())
				break;
			fileMyDalroDor.delete();
		}while(false);
	}
	
	// 检查设定MYMEDIAU帐号及密码是否为空
	public static boolean isMyDalroDorAccountEmpty(Context ctx)
	{
		String sMyDalroDor = null;
		boolean bRet = true;
		SharedPreferences aSP = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		sMyDalroDor = aSP.getString("dalrodor", "");
		
		do
		{
			if(sMyDalroDor == null)
				break;
			if(sMyDalroDor.length() < 8)
				break;
			bRet = false;
		}while(false);
		return bRet;
	}
	
	// 检查字符串，输入字符串与允许字符比较
	// sInput: 输入字符串
	// regex: 允许字符
	public static boolean checkStr(String sInput, String regex)
	{
		boolean bRet = false;
		int nStrLen = 0, nRegexLen = 0;
		byte[] byteStr = null, byteRegex = null;
		
		if(sInput != null)
		{
			nStrLen = sInput.length();
			byteStr = sInput.getBytes();
		}
		if(regex != null)
		{
			nRegexLen = regex.length();
			byteRegex = regex.getBytes();
		}
		do
		{
			for(int i = 0; i < nStrLen; i++)
			{
				int j = 0;
				for(j = 0; j < nRegexLen; j++)
				{
					if(byteStr[i] == byteRegex[j])
						break;
				}
				if(j == nRegexLen)
					return false;
			}
			bRet = true;
		}while(false);
		
		return bRet;
	}
	
	// 检查MYMEDIAU帐号（E-Mail地址）是否输入正确
	public static boolean checkEmail(String sEmail)
	{
		boolean bRet = false;
		if(sEmail == null || sEmail.length() < 1)
			return bRet;
		
		String regex = "-_.abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789@"; 
		bRet = checkStr(sEmail, regex);
		return bRet;
	}
	
	// 检查MYMEDIAU密码是否输入正确
	public static boolean checkPassword(String sPwd)
	{
		boolean bRet = false;
		if(sPwd == null || sPwd.length() < 1)
			return bRet;
		String regex = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"; 
		bRet = checkStr(sPwd, regex);
		return bRet;
	}

	// 下载MYMEDIAU数据
	// nLoadType: 0 检查帐号, 1 下载, 2 更新
	private void loadMyDalroDorData(int nLoadType)
	{
		if(mGetMyDalroDorThread == null)
		{
			mGetMyDalroDorThread = new GetMyDalroDorThread(nLoadType);
			mGetMyDalroDorThread.start();
		}
	}
	
	/**
	 * Only clears the flag; the receive loop sees it between reads, so a blocking receive finishes
	 * first and the run then reports 7.
	 */
	public void stopThread()
	{
		if(mGetMyDalroDorThread != null)
			mGetMyDalroDorThread.forceStop();
	}
	
	// 设置检查/下载/更新 MYMEDIAU账号的响应器
	public void setOnMymediaUListener(OnMymediaUListener listener)
	{
		mOnMymediaUListener = listener;
	}
	
	/**
	 * nWhat is 24, 26 or 28 as posted by run, nResult is one of the codes listed on
	 * getMyDalroDorData and checkMyDalroDorData, and bDeleteFile tells whether mymediau.dat was
	 * removed.
	 */
	public interface OnMymediaUListener
	{
		void onMymediaUUpdate(int nWhat, int nResult, boolean bDeleteFile);
	}
	
	// 检查MYMEDIAU账号是否有效
	public void checkMyDalroDorAccount(String sCheckAccount)
	{
		// 放入设定的账号
		msCheckAccount = sCheckAccount;
		// msCheckAccount must use the same "account<TAB>password" form as the stored setting,
		// because getMyDalroDorData splits it the same way.
		loadMyDalroDorData(0);
	}
	
	// 下载MYMEDIAU数据
	public void getMymediaU()
	{
		loadMyDalroDorData(1);
	}
	
	// 更新MYMEDIAU内容
	public void syncMymediaU()
	{
		loadMyDalroDorData(2);
	}
	
	private class GetMyDalroDorThread extends Thread
	{
		// 是否正在进行
		private boolean mbGetting = true;
		private int mnLoadType = 0;
		
		GetMyDalroDorThread(int nLoadType)
		{
			mnLoadType = nLoadType;
		}
		
		// 获取MYMEDIAU数据
		// sHost: 主机地址
		// sUrl: 文件地址
		// 返回
		// 0: 下载成功
		// 1: 帐号没有设定
		// 2: 帐号或密码错误
		// 3: FAIL，表示获取MYMEDIAU遇到错误
		// 4: NONE，表示当前MYMEDIAU中没有内容
		// 5: 外部存储未挂载
		// 7: 网络错误
		private int getMyDalroDorData(String sHost, String sUrl)
		{
			// nRes starts at 7, so a failed connect or send falls out of the block as a network
			// error.
			int nRes = 7, nIndex_Start = 0, nIndex_End = 0;
			boolean bRedirct = false, bCheckRedirect = true;
			
			String[] sMyDalroDorArray;
			// Cleared so that credentials from an earlier run cannot be reused.
			msAccount = null;
			msPassword = null;
			String sMyDalroDor;
			if(mnLoadType == 0)
			{
				sMyDalroDor = msCheckAccount;
			}
			else
			{
				SharedPreferences aSP = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
				sMyDalroDor = aSP.getString("dalrodor", "");
			}
			sMyDalroDorArray = sMyDalroDor.split("\t");
			for(int i = 0; i < sMyDalroDorArray.length; i++)
			{
				if(i == 0)
				{
					msAccount = sMyDalroDorArray[i];
					continue;
				}
				if(i == 1)
				{
					msPassword = sMyDalroDorArray[i];
					continue;
				}
				break;
			}
			do
			{
				// 检查MYMEDIAU帐号
				if(msAccount == null || msAccount.length() < 1)
				{
					nRes = 1;
					break;
				}
				if(msPassword == null || msPassword.length() < 1)
				{
					nRes = 2;
					break;
				}
				if(!checkEmail(msAccount) || !checkPassword(msPassword))
				{
					nRes = 2;
					break;
				}
				// 下载或更新时生成一个临时文件
				if(mnLoadType != 0)
				{
					SharedPreferences aSP = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
					int nLocation = aSP.getInt("set_storage_location", 0);
					// Location 0 means external storage, so an unmounted card returns 5 before any
					// temp file is made.
					if(nLocation == 0 && !PlayerDBOperate.isExternalStorageMounted())
					{
						nRes = 5;
						break;
					}
					String sMyDalroDorDirPath = getMyDalroDorDirPath(mContext);
					if(sMyDalroDorDirPath == null)
					{
						nRes = 7;
						break;
					}
					File f = new File(sMyDalroDorDirPath);
					try
					{
						// The temp file is created in the same directory as mymediau.dat so
						// getMyDalroDorList can rename it into place there.
						mfMyDalroDorTemp = File.createTempFile("mymediau.dat", null, f);
					}
					catch(IOException e1)
					{
						e1.printStackTrace();
						nRes = 7;
						break;
					}
				}
				// 取得当前的语言
				String msLan = new Lan().GetDspISO3LanColumnName().toLowerCase();		
				StringBuilder sendbuf = new StringBuilder();
				int len = 0;
				byte[] byteBuf = new byte[1024];
				int rval;
				int tcp_conn;
				
				// Percent-encodes the non-alphanumeric characters that checkEmail allows, turning
				// "a.b@c" into "a%2Eb%40c".
				msAccount = msAccount.replace("-", "%2D");
				msAccount = msAccount.replace("_", "%5F");
				msAccount = msAccount.replace(".", "%2E");
				msAccount = msAccount.replace("@", "%40");
				sendbuf.append("GET ");
				sendbuf.append(sUrl + "?username=" + msAccount + "&passwd=" + msPassword);
				if(mnLoadType != 0)
				{
					sendbuf.append("&lan=" + msLan + "&VER=" + mnVersionCode);
				}
				sendbuf.append(" HTTP/1.1\r\n");
				for(int i = 0; i < mGet_req_head.length; i++)
				{
					sendbuf.append(mGet_req_head[i]);
				}
				sendbuf.append("Host: "); 
				sendbuf.append(sHost);
				sendbuf.append("\r\nConnection: close\r\n\r\n");
				// A host starting with "dev" is reached on port 8080, and any other host on port
				// 80.
				if(sHost.substring(0, 3).compareTo("dev") == 0)
					tcp_conn = mNetwork.TCP_Connect(sHost.toString(), 8080, true);
				else
					tcp_conn = mNetwork.TCP_Connect(sHost.toString(), 80, true);
				mNetwork.setTimeOutError(false);
				if(tcp_conn <= 0)
				{
					break;
				}
				len = sendbuf.length();
				try
				{
					rval = mNetwork.Tcp_SendData(tcp_conn, sendbuf.toString().getBytes(), len);
				}
				catch(IOException e2)
				{
					e2.printStackTrace();
					mNetwork.Tcp_Close();
					break;
				}
				if(rval != len)
				{
					mNetwork.Tcp_Close();
					break;
				}
				// In check mode the result stays 7 until a marker is seen; for download or update
				// it is assumed to be 0 unless writing fails.
				nRes = (mnLoadType == 0) ? 7 : 0;
				String sRedirectHost = null, sRedirectUrl = null;
				FileOutputStream out = null;
				if(mnLoadType != 0)
				{
					try
					{
						out = new FileOutputStream(mfMyDalroDorTemp);
					}
					catch(FileNotFoundException e1)
					{
						e1.printStackTrace();
						mNetwork.Tcp_Close();
						nRes = 7;
						break;
					}
				}
				while(mbGetting)
				{
					// Reads at most 1023 bytes per call.
					rval = mNetwork.Tcp_ReceiveData(tcp_conn, byteBuf, byteBuf.length - 1);
					// 若接收到的数据中有301/302重定向标记，则取得重定向的地址和命令，跳过本次接收。
					if(rval > 0 && bCheckRedirect)
					{
						// 只检查一次
						bCheckRedirect = false;
						String sData = new String(byteBuf, 0, rval);
						if(sData.indexOf("301 Found") != -1 || sData.indexOf("302 Found") != -1)
						{
							bRedirct = true;
							nIndex_Start = sData.indexOf("Location:");
							if(nIndex_Start != -1)
							{
								sData = sData.substring(nIndex_Start + 9);
								nIndex_Start = sData.indexOf("http://");
							}
							String sLocation = null;
							if(nIndex_Start != -1)
							{
								sData = sData.substring(nIndex_Start);
								nIndex_Start = sData.indexOf("\r\n");
							}
							if(nIndex_Start != -1)
							{
								sLocation = sData.substring(0, nIndex_Start);
							}
							if(sLocation != null)
							{
								nIndex_Start = sLocation.indexOf("//");
								if(nIndex_Start != -1)
								{
									sLocation = sLocation.substring(nIndex_Start + 2);
									nIndex_End = sLocation.indexOf("/");
									if(nIndex_End != -1)
									{
										sRedirectHost = sLocation.substring(0, nIndex_End);
										nIndex_Start = nIndex_End;
										nIndex_End = sLocation.indexOf("?", nIndex_End);
										if(nIndex_End != -1)
										{
											sRedirectUrl = sLocation.substring(nIndex_Start, nIndex_End);
										}
									}
								}
							}
							// Leaves the receive loop, so the redirect response is never written
							// to the temp file.
							break;
						}
					}
					if(rval > 0)
					{
						// The whole raw response, headers included, goes into the temp file;
						// checkMyDalroDorData later scans its lines for markers.
						if(mnLoadType != 0)
						{
							try
							{
								out.write(byteBuf, 0, rval);
							}
							catch(IOException e)
							{
								e.printStackTrace();
								nRes = 7;
								break;
							}
						}
						else
						{
							// 先只检查第一次下载的数据
							if(!bRedirct)
							{
								String sData = new String(byteBuf, 0, rval);
								if(sData.indexOf("!{!{OK}!}!") != -1)
								{
									nRes = 0;
									break;
								}
								if(sData.indexOf("!{!{NONE}!}!") != -1)
								{
									nRes = 4;
									break;
								}
								if(sData.indexOf("!{!{FAIL}!}!") != -1)
								{
									nRes = 3;
									break;
								}
								nRes = 7;
								break;
							}
						}
					}
					// 接收到数据错误
					else if(rval == -94)
					{
						nRes = 7;
						break;
					}
					else
						break;
					try
					{
						Thread.sleep(0);
					}
					catch(InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				if(mnLoadType != 0)
				{
					try
					{
						out.close();
					}
					catch(IOException e)
					{
						e.printStackTrace();
						nRes = 7;
					}
				}
				mNetwork.Tcp_Close();
				// A forced stop replaces whatever result was reached with 7.
				if(!mbGetting)
				{
					nRes = 7;
					break;
				}
				// The partial temp file is discarded and the request is repeated against the new
				// host. The recursive call creates a fresh temp file and checks its own first
				// chunk for a redirect.
				if(bRedirct)
				{
					do
					{
						if(mnLoadType != 0 && mfMyDalroDorTemp != null)
						{
							mfMyDalroDorTemp.delete();
							mfMyDalroDorTemp = null;
						}
						if(sRedirectHost == null || sRedirectUrl == null)
						{
							nRes = 7;
							break;
						}
						nRes = getMyDalroDorData(sRedirectHost, sRedirectUrl);
					}while(false);
				}
			}while(false);
			
			return nRes;
		}
		
		// 验证MYMEDIAU缓存数据
		// fp: 缓存文件
		private int checkMyDalroDorData(File fp)
		{
			int nRet = 6;
			
			do
			{
				SharedPreferences aSP = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
				int nLocation = aSP.getInt("set_storage_location", 0);
				if(nLocation == 0 && !PlayerDBOperate.isExternalStorageMounted())
				{
					nRet = 5;
					break;
				}
				
				if(fp != null)
				{
					BufferedReader in;
					
					try
					{
						in = new BufferedReader(new FileReader(fp));
						if(in == null)
						{
							nRet = 7;
							break;
						}
						nRet = 0;
					}
					catch(FileNotFoundException e1)
					{
						e1.printStackTrace();
						break;
					}
					int nReadLine = 0;
					// The post-increment allows exactly 50 readLine calls.
					while(nReadLine++ < 50)
					{
						String tmpStr = null;
						try
						{
							tmpStr = in.readLine();
						}
						catch(IOException e)
						{
							e.printStackTrace();
						}
						if(tmpStr == null)
							break;
						
						if(tmpStr.indexOf("!{!{NONE}!}!") != -1)
						{
							nRet = 4;
							break;
						}
						if(tmpStr.indexOf("!{!{FAIL}!}!") != -1)
						{
							nRet = 3;
							break;
						}
					}
					try
					{
						in.close();
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
				}
			}while(false);
			return nRet;
		}
		
		// 从MYMEDIAU服务器获取列表
		private int getMyDalroDorList()
		{
			int nRes = 0;
			String sUrl;
			
			if(mnLoadType == 0)
				sUrl = mDALRODOR_URL_CHECK;
			else
				sUrl = mDALRODOR_URL;
			mFileMyDalroDor = initMyDalroDorFile(mContext);
			nRes = getMyDalroDorData("list.example", sUrl);
			if(nRes == 0 && mnLoadType != 0)
			{
				// 下载或更新时还要验证数据是否可正常使用
				nRes = checkMyDalroDorData(mfMyDalroDorTemp);
			}
			if(nRes == 0)
			{
				// A null final file means the directory could not be resolved, and success is
				// returned without moving anything.
				if(mFileMyDalroDor == null)
					return nRes;
				if(mFileMyDalroDor.exists())
				{
					mFileMyDalroDor.delete();
				}
				if(mfMyDalroDorTemp != null)
					mfMyDalroDorTemp.renameTo(mFileMyDalroDor);
			}
			else
			{
				if(mfMyDalroDorTemp != null && mfMyDalroDorTemp.exists())
				{
					mfMyDalroDorTemp.delete();
				}
			}
			return nRes;
		}

		@Override
		// FAIL -> 3
		// NONE -> 4
		// STORAGE NOT MOUNTED -> 5
		// FILE ERROR -> 6
		// NETWORK ERROR -> 7
		public void run()
		{
			int nRes;
			int nWhat;
			// 是否删除Mymediau文件
			boolean bDelMymediaUFile = false;
			
			nRes = getMyDalroDorList();
			mGetMyDalroDorThread = null;
			
			if(mnLoadType == 0)
			{
				nWhat = 24;
				if(nRes == 0)
				{
					String sMyDalroDor;
					SharedPreferences aSP = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
					sMyDalroDor = aSP.getString("dalrodor", "");
					if(sMyDalroDor != null && sMyDalroDor.length() > 0 && !sMyDalroDor.equals(msCheckAccount))
						bDelMymediaUFile = true;
				}
			}
			else if(mnLoadType == 1)
			{
				nWhat = 26;
			}
			else
			{
				nWhat = 28;
			}
			if(nRes == 1)
			{
				bDelMymediaUFile = true;
			}
			do
			{
				if(!bDelMymediaUFile)
					break;
				deleteMyDalroDorFile(mContext);
			}while(false);

			// arg2 carries the delete flag as 1 or 0.
			Message m = mHandler.obtainMessage(nWhat, nRes, bDelMymediaUFile ? 1 : 0, null);
			mHandler.sendMessage(m);
		}
		
		/**
		 * Read by the receive loop in getMyDalroDorData; see stopThread.
		 */
		public void forceStop()
		{
			mbGetting = false;
		}
	}
}
