/*
 * Renders the compact 4x1 player widget with the same lookup as the larger widget. A zero station
 * number makes updateWidget read state from an already bound service or from stored widget data,
 * and a false result makes onUpdate broadcast command 2 to the service. This widget shows no
 * station logo and no separate status line; connecting and buffering progress replace the station
 * name instead.
 */
package dalrodor.player;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.RemoteViews;

public class PlayerWidget4x1 extends AppWidgetProvider {

public PlayerWidget4x1() {
	super();
}


/**
 * Counts only instances of this 4x1 provider, so whether the larger widget is placed does not
 * matter here.
 */
private static boolean widgetEnabled(Context context) {
	AppWidgetManager app = AppWidgetManager.getInstance(context);
	ComponentName component = new ComponentName(context.getPackageName(), PlayerWidget4x1.class.getName());
	int[] appWidgetIds = app.getAppWidgetIds(component);
	return (appWidgetIds==null ? false : appWidgetIds.length>0);
}

@Override
public void onDeleted(Context context, int[] appWidgetIds) {
	super.onDeleted(context, appWidgetIds);
}

@Override
public void onDisabled(Context context) {
	super.onDisabled(context);
}

@Override
public void onEnabled(Context context) {
	super.onEnabled(context);
}

@Override
public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
	super.onUpdate(context, appWidgetManager, appWidgetIds);
	// Passing 100 as the percentage means no progress text appears on this path.
	if(!updateWidget(context, 0, null, 0, 100, false)) {
		PlayerWidget.sendBroadcast(context, 2);
	}
}

/**
 * Returns false only when no service interface was obtained and the stored-data fallback ran.
 * nPlayPercent is used only for the progress label.
 */
public boolean updateWidget(Context contextParent, int nRadNo, String sRadName, int nPlayStatus, int nPlayPercent, boolean bSP) {
	boolean bRes = true;

	
	if(!widgetEnabled(contextParent)) {
		return bRes;
	}
		
	RemoteViews rvs = new RemoteViews(contextParent.getPackageName(), R.layout.widget4x1);

	if(nRadNo==0) {
		bRes = false;
		Intent intentService = new Intent(contextParent, PlayerControlMusicService.class);
		IBinder ibinder = this.peekService(contextParent, intentService);
		if(ibinder != null) {
			try {
				IService service = IService.Stub.asInterface(ibinder);
				if(service!=null) {
					try {
						nRadNo = service.getWidgetNo();
						sRadName = service.getRadName();
						nPlayStatus = service.getPlayStatus();
						// No logo is read here, and this method never sets one.
						bSP = service.isSP();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					bRes = true;
				}
			} catch (ClassCastException e) {
			}
		}
		
		if(!bRes) {
			PlayerWidgetData pwd = new PlayerWidgetData(contextParent, null);
			if(pwd.initWidget()) {
				int nRadiId = pwd.getRadId();
				if(nRadiId > 0) {
					nRadNo = pwd.getNo();
					sRadName = pwd.getRadName();
				}
			}
		}
	}

	// Status 2, and statuses 3 and 4 below 100 percent, overwrite the name: status 3 at 57 shows
	// the buffering text then ...57%. Status 1 keeps the station name.
	if(nPlayStatus==2) {
		sRadName = contextParent.getString(R.string.connecting);
	} else if((nPlayStatus==3 
			|| nPlayStatus==4) && nPlayPercent < 100) {
		StringBuilder sb = new StringBuilder(contextParent.getString(R.string.buffering));
		sb.append("...").append(nPlayPercent).append("%");
		sRadName = sb.toString();
	}
	// Null here means neither the caller, the service nor stored data gave a name, and the status
	// did not replace it.
	if(sRadName==null) {
		rvs.setTextViewText(R.id.WidgetTVRadName, contextParent.getText(R.string.touch_to_select_radio));
	} else {
		rvs.setTextViewText(R.id.WidgetTVRadName, sRadName);
	}
	
	if(nRadNo > 0) {
		rvs.setTextViewText(R.id.WidgetBtnNo, String.valueOf(nRadNo));
	} else {
		rvs.setTextViewText(R.id.WidgetBtnNo, null);
	}
	
	int nImgSrcId = R.drawable.custom_widget_btn_play;
	// Statuses 1 to 4 show the stop icon; 0, 5, 6 and any other value show play.
	switch(nPlayStatus) {
	case 0:
		nImgSrcId  = R.drawable.custom_widget_btn_play;
		break;
	case 1:
		nImgSrcId  = R.drawable.custom_widget_btn_stop;
		break;
	case 2:
		nImgSrcId  = R.drawable.custom_widget_btn_stop;
		break;
	case 3:
		nImgSrcId  = R.drawable.custom_widget_btn_stop;
		break;
	case 4:
		nImgSrcId  = R.drawable.custom_widget_btn_stop;
		break;
		
	case 5:
		nImgSrcId  = R.drawable.custom_widget_btn_play;
		break;
	case 6:
		nImgSrcId  = R.drawable.custom_widget_btn_play;
		break;
	}
	rvs.setImageViewResource(R.id.WidgetImgBtnPlayOrStop, nImgSrcId);

	if(bSP) {
		rvs.setViewVisibility(R.id.WidgetImgSchedulePlay, View.VISIBLE);
	} else {
		rvs.setViewVisibility(R.id.WidgetImgSchedulePlay, View.GONE);
	}

	{
		Intent intentLaunch = new Intent(contextParent, PlayerLaunch.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(contextParent, 0, intentLaunch, 0);
		// Only the app logo is wired to open the launch screen.
		rvs.setOnClickPendingIntent(R.id.WidgetImgLogo, pendingIntent);
	}
	{
		Intent intentStart = new Intent(contextParent, PlayerControlMusicService.class);
		if(nPlayStatus==0
			|| nPlayStatus==6
			|| nPlayStatus==5) {
			intentStart.setAction("dalrodor.player.INTENT_ACTION_PLAY");
		} else {
			intentStart.setAction("dalrodor.player.INTENT_ACTION_STOP");
		}

		// Each action gives its own PendingIntent although request code 0 repeats, because
		// matching compares the action.
		PendingIntent pendingIntentStart = PendingIntent.getService(contextParent, 0, intentStart, 0);
		rvs.setOnClickPendingIntent(R.id.WidgetImgBtnPlayOrStop, pendingIntentStart);
		
		intentStart.setAction("dalrodor.player.INTENT_ACTION_PREV");
		pendingIntentStart = PendingIntent.getService(contextParent, 0, intentStart, 0);
		rvs.setOnClickPendingIntent(R.id.WidgetImgBtnPrev, pendingIntentStart);
		
		intentStart.setAction("dalrodor.player.INTENT_ACTION_NEXT");
		pendingIntentStart = PendingIntent.getService(contextParent, 0, intentStart, 0);
		rvs.setOnClickPendingIntent(R.id.WidgetImgBtnNext, pendingIntentStart);
	}
	AppWidgetManager app = AppWidgetManager.getInstance(contextParent);
	ComponentName component = new ComponentName(contextParent.getPackageName(), PlayerWidget4x1.class.getName());
	// Updating by component refreshes every placed 4x1 instance at once.
	app.updateAppWidget(component, rvs);
	
	return bRes;
}
}
