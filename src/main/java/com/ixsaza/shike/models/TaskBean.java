/*
 * Persists a task row in the ActiveAndroid table "TaskBean", built either empty or from a JSON
 * object, and offers static lookups and deletes keyed by fid, dmId or pkg. The integer status
 * column holds one of the STATUS_ codes, and getStatusStr turns it into a display label.
 */
package com.ixsaza.shike.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

@Table(name = "TaskBean")
public class TaskBean extends Model
{
	/**
	 * Status codes stored in the status column; getStatusStr gives 1 to 4 their own labels and
	 * shows any other value, including the default 0, with the in-progress label.
	 */
	public static final int STATUS_NORMAL = 0;
	public static final int STATUS_DOWNLOADED = 1;
	public static final int STATUS_INSTALLED = 2;
	public static final int STATUS_CANCELED = 3;
	public static final int STATUS_FINISHED = 4;

	@Column(name = "dmId")
	private long dmId;

	@Column(name = "fid")
	private String fid;

	@Column(name = "url")
	private String url;

	@Column(name = "icon")
	private String icon;

	@Column(name = "local_filename")
	private String local_filename;

	/**
	 * keepTime and ptime start at 30 only for the no-argument constructor; the JSON constructor
	 * overwrites both.
	 */
	@Column(name = "keepTime")
	private int keepTime = 30;

	@Column(name = "ptime")
	private int ptime = 30;

	@Column(name = "tid")
	private String tid;

	@Column(name = "t")
	private String t;

	@Column(name = "tip")
	private String tip;

	@Column(name = "status")
	private int status = STATUS_NORMAL;

	@Column(name = "pkg")
	private String pkg;

	public TaskBean()
	{
		super();
	}

	/**
	 * Reads keys pkg, icon, t, fid, durl and ptime; a missing key makes JsonObject.get return
	 * null, so the getAs call throws. dmId, tid, tip, local_filename and status keep their
	 * defaults.
	 */
	public TaskBean(JsonObject object)
	{
		super();

		pkg = object.get("pkg").getAsString();
		icon = object.get("icon").getAsString();
		t = object.get("t").getAsString();
		fid = object.get("fid").getAsString();
		url = object.get("durl").getAsString();

		// 停留时间
		keepTime = object.get("ptime").getAsInt();
		// Both keepTime and ptime come from the same "ptime" key, so they start equal.
		ptime = object.get("ptime").getAsInt();
	}

	public String getStatusStr()
	{
		String str = "";
		switch (this.status)
		{
		case STATUS_DOWNLOADED:
			str = "已下载";
			break;
		case STATUS_INSTALLED:
			str = "已安装";
			break;
		case STATUS_CANCELED:
			str = "已取消";
			break;
		case STATUS_FINISHED:
			str = "已完成";
			break;
		default:
			str = "正在下载";
			break;
		}
		return str;
	}

	/**
	 * executeSingle returns the first matching row, or null when none matches; the same holds for
	 * the other query methods.
	 */
	public static TaskBean queryByFid(String fid)
	{
		return new Select().from(TaskBean.class).where("fid = ?", fid).executeSingle();
	}

	public static TaskBean queryByDmId(long id)
	{
		return new Select().from(TaskBean.class).where("dmId = ?", id).executeSingle();
	}

	/** 根据包名和状态查询任务 **/
	public static TaskBean queryByPackageName(String packageName, int status)
	{
		// The two where calls are joined with AND, so the row must match both the package and the
		// status.
		return new Select().from(TaskBean.class).where("pkg = ? ", packageName).where("status = ?", status).executeSingle();
	}

	/** 根据包名查询任务 **/
	public static TaskBean queryByPackageName(String packageName)
	{
		return new Select().from(TaskBean.class).where("pkg = ? ", packageName).executeSingle();
	}

	/** 卸载任务 **/
	public static void onAppRemove(String packageName)
	{
		// Removes the rows whose pkg matches; deleteByPkg runs the same statement.
		new Delete().from(TaskBean.class).where("pkg = ? ", packageName).executeSingle();
	}

	public static void deleteByPkg(String pkg)
	{
		new Delete().from(TaskBean.class).where("pkg = ? ", pkg).executeSingle();
	}

	public long getDmId()
	{
		return dmId;
	}

	public void setDmId(long dmId)
	{
		this.dmId = dmId;
	}

	public String getFid()
	{
		return fid;
	}

	public void setFid(String fid)
	{
		this.fid = fid;
	}

	public String getIcon()
	{
		return icon;
	}

	public void setIcon(String icon)
	{
		this.icon = icon;
	}

	public int getKeepTime()
	{
		return keepTime;
	}

	public void setKeepTime(int keepTime)
	{
		this.keepTime = keepTime;
	}

	public String getLocal_filename()
	{
		return local_filename;
	}

	public void setLocal_filename(String local_filename)
	{
		this.local_filename = local_filename;
	}

	public String getPkg()
	{
		return pkg;
	}

	public void setPkg(String pkg)
	{
		this.pkg = pkg;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	/**
	 * The name is kept in the column "t".
	 */
	public String getName()
	{
		return t;
	}

	public void setName(String t)
	{
		this.t = t;
	}

	public String getTid()
	{
		return tid;
	}

	public void setTid(String tid)
	{
		this.tid = tid;
	}

	public String getTip()
	{
		return tip;
	}

	public void setTip(String tip)
	{
		this.tip = tip;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public int getPtime()
	{
		return ptime;
	}

	public void setPtime(int ptime)
	{
		this.ptime = ptime;
	}

}
