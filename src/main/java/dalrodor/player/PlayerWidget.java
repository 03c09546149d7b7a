/*
 * Renders the home-screen player widget from playback state and wires its buttons to the player
 * service and the launch screen. onUpdate calls updateWidget with station number 0, so
 * updateWidget reads state from an already bound service or, failing that, from stored widget
 * data. A false result means no service was reached, and onUpdate then broadcasts command 1 to the
 * service. Other callers can pass explicit state and skip the lookup.
 */
package dalrodor.player;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.RemoteViews;

public class PlayerWidget extends AppWidgetProvider {

public PlayerWidget() {
	super();
}


/**
 * True only when at least one instance of this provider is placed; a null id array counts as none.
 */
private static boolean widgetEnabled(Context context) {
	AppWidgetManager app = AppWidgetManager.getInstance(context);
	ComponentName component = new ComponentName(context.getPackageName(), PlayerWidget.class.getName());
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
	
	// Percent 100 keeps progress text off, because the lookup never supplies a percentage; for
	// example, a service status of 3 then shows the playing text.
	if(!updateWidget(context, 0, null, 0, 100, false, null)) {
		sendBroadcast(context, 1);
	}

}

/**
 * Returns true when no widget is placed, when the caller gives a nonzero station number, or when a
 * service interface is obtained. It returns false only when the stored-data fallback had to run.
 */
public boolean updateWidget(
							Context contextParent, 
							int nRadNo, 
							String sRadName, 
							int nPlayStatus,
							int nPercent,
							boolean bSP, 
							Bitmap bmpLogo) {
	boolean bRes = true;
	
	
	if(!widgetEnabled(contextParent)) {
		return bRes;
	}
	
	RemoteViews rvs = new RemoteViews(contextParent.getPackageName(), R.layout.widget);

	if(nRadNo==0) {
		bRes = false;
		Intent intentService = new Intent(contextParent, PlayerControlMusicService.class);
		// peekService returns a binder only if the service already has one, and never starts it,
		// so this is null while the player is not running.
		IBinder ibinder = this.peekService(contextParent, intentService);
		if(ibinder != null) {
			try {
				IService service = IService.Stub.asInterface(ibinder);
				if(service!=null) {
					try {
						nRadNo = service.getWidgetNo();
						sRadName = service.getRadName();
						nPlayStatus = service.getPlayStatus();
						bSP = service.isSP();
						bmpLogo = service.getSmallStationLogo();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					// Set even if a remote call threw, so the fallback below is skipped and any
					// values read before the failure are kept.
					bRes = true;
				}
			} catch (ClassCastException e) {
			}
		}
		
		// Stored widget data supplies only the number and name; status, schedule flag and logo
		// keep the values passed in.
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
	int nTextSrcId = R.string.stopped;
	switch(nPlayStatus) {
	case 0:
		nImgSrcId  = R.drawable.custom_widget_btn_play;
		nTextSrcId = R.string.stopped;
		break;
	case 1:
		nImgSrcId  = R.drawable.custom_widget_btn_stop;
		nTextSrcId = R.string.connecting;
		break;
	case 2:
		nImgSrcId  = R.drawable.custom_widget_btn_stop;
		nTextSrcId = R.string.connecting;
		break;
	case 3:
		nImgSrcId  = R.drawable.custom_widget_btn_stop;
		nTextSrcId = R.string.buffering;
		break;
	case 4:
		nImgSrcId  = R.drawable.custom_widget_btn_stop;
		nTextSrcId = R.string.playing;
		break;
		
	case 5:
		nImgSrcId  = R.drawable.custom_widget_btn_play;
		nTextSrcId = R.string.stopped;
		break;
	case 6:
		nImgSrcId  = R.drawable.custom_widget_btn_play;
		nTextSrcId = R.string.play_fail;
		break;
	}
	CharSequence csPlayStatus;
	// Statuses 3 and 4 below 100 percent show a progress label: status 4 at 42 gives the buffering
	// text followed by ...42%. Status 3 at 100 or more reads as playing.
	if((nPlayStatus==3
			|| nPlayStatus==4)
			&& nPercent < 100) {
		StringBuilder sb = new StringBuilder();
		sb.append(contextParent.getText(R.string.buffering))
			.append("...")
			.append(nPercent).append("%");
		csPlayStatus = sb.toString();
	} else if(nPlayStatus==3
				&& nPercent >= 100) {
		csPlayStatus = contextParent.getText(R.string.playing);
	} else {
		csPlayStatus = contextParent.getText(nTextSrcId);
	}
	rvs.setImageViewResource(R.id.WidgetImgBtnPlayOrStop, nImgSrcId);
	rvs.setTextViewText(R.id.WidgetTVPlayStatus, csPlayStatus);

	// Any RuntimeException from setting the bitmap is swallowed so the rest of the update still
	// goes out.
	if(bmpLogo!=null) {
		try {
			rvs.setImageViewBitmap(R.id.WidgetImgStationLogo, bmpLogo);
		} catch(RuntimeException e) {
		}
	} else {
		rvs.setImageViewResource(R.id.WidgetImgStationLogo, R.drawable.station_logo_default_s);
	}

	if(bSP) {
		rvs.setViewVisibility(R.id.WidgetImgSchedulePlay, View.VISIBLE);
	} else {
		rvs.setViewVisibility(R.id.WidgetImgSchedulePlay, View.GONE);
	}

	{
		Intent intentLaunch = new Intent(contextParent, PlayerLaunch.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(contextParent, 0, intentLaunch, 0);
		rvs.setOnClickPendingIntent(R.id.WidgetImgLogo, pendingIntent);
		rvs.setOnClickPendingIntent(R.id.WidgetImgStationLogo, pendingIntent);
	}
	{
		Intent intentStart = new Intent(contextParent, PlayerControlMusicService.class);
		// The middle button plays from statuses 0, 5 and 6 and stops otherwise; for statuses 0 to
		// 6 this agrees with the icon chosen above.
		if(nPlayStatus==0
			|| nPlayStatus==6
			|| nPlayStatus==5) {
			intentStart.setAction("dalrodor.player.INTENT_ACTION_PLAY");
		} else {
			intentStart.setAction("dalrodor.player.INTENT_ACTION_STOP");
		}

		PendingIntent pendingIntentStart = PendingIntent.getService(contextParent, 0, intentStart, 0);
		rvs.setOnClickPendingIntent(R.id.WidgetImgBtnPlayOrStop, pendingIntentStart);

		// Reusing the intent with a new action still yields a separate PendingIntent, because
		// matching compares actions even though the request code is 0 each time.
		intentStart.setAction("dalrodor.player.INTENT_ACTION_PREV");
		pendingIntentStart = PendingIntent.getService(contextParent, 0, intentStart, 0);
		rvs.setOnClickPendingIntent(R.id.WidgetImgBtnPrev, pendingIntentStart);
		
		intentStart.setAction("dalrodor.player.INTENT_ACTION_NEXT");
		pendingIntentStart = PendingIntent.getService(contextParent, 0, intentStart, 0);
		rvs.setOnClickPendingIntent(R.id.WidgetImgBtnNext, pendingIntentStart);
	}
	AppWidgetManager app = AppWidgetManager.getInstance(contextParent);
	ComponentName component = new ComponentName(contextParent.getPackageName(), PlayerWidget.class.getName());
	// Updating by component pushes this view to every placed instance of the provider.
	app.updateAppWidget(component, rvs);
	
	return bRes;
}

/**
 * Puts the command number in the Widget_OnUpdate extra under the to_service action; this provider
 * sends 1 and the 4x1 provider sends 2.
 */
public static void sendBroadcast(Context context, int nCmd) {
	Intent i = new Intent();
	i.setAction("dalrodor.player.to_service");
	i.putExtra("dalrodor.player.Widget_OnUpdate", nCmd);
	context.sendBroadcast(i);
}

}
