/*
 * Feeds a ListView from a list of string-keyed maps, one map per row, and draws each map as either
 * a station row or a folder row. getView picks the layout from the map's list-type entry (15
 * selects a station layout, any other value the folder layout), reuses the recycled view when it
 * already matches, finds the text views by id through up to three levels of nesting, and fills
 * them from the map. Positions past the end of the list get a "Loading..." placeholder whose views
 * are tagged with the adapter. Map keys come from string resources, and numeric entries are read
 * through hashCode, which for an Integer is its own value.
 */
package dalrodor.player;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

public class ListAdapter extends BaseAdapter
{
	private Context		mContext		=	null; 
    private LayoutInflater mInflater    =   null; 
	private ArrayList<Map<String, Object>> mArrayList	= null;
	/**
	 * Group list type set from outside. getView only compares it with 3, and only when styling
	 * folder rows of type 5 or 6. It starts at 15.
	 */
	int mnCurrGroupListType = 15;
	
	/**
	 * Decided once in the constructor. It picks between the two station layouts.
	 */
	private boolean mbLowerSDKVersionForLayout = false;
    
    public ListAdapter(Context context, ArrayList<Map<String, Object>> arrayList) 
    {     
        mContext = context; 
        mArrayList = arrayList;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        
        // Build.VERSION.SDK holds the API level as a string, so only these three exact strings
        // select the older station layout.
        if (Build.VERSION.SDK.equals("1") || Build.VERSION.SDK.equals("2") || Build.VERSION.SDK.equals("3")) // API level 1 to 3
        {
        	mbLowerSDKVersionForLayout = true;
        }
        else 
        {
        	mbLowerSDKVersionForLayout = false;
        }
    }     
    
    /**
     * Takes effect only on rows drawn after the call. Nothing here asks the list to redraw.
     */
    public void setCurrGroupListType(int nCurrGroupListType)
    {
    	mnCurrGroupListType = nCurrGroupListType;
    }
    
    @SuppressWarnings("unchecked")
	public int getCount() 
    {
        return mArrayList.size(); 
    }    
    
    /**
     * Returns null for any position outside the list instead of throwing.
     */
    public Map<String, Object> getItem(int position) 
    {   
        Map<String, Object> item = null; 
        if ( (position >= 0) && (mArrayList.size() > position) )
        {
        	item = mArrayList.get(position); 
        }
        return item; 
    }     
    
    @SuppressWarnings("unchecked")
	public long getItemId(int position) 
    {   
      // -1 is returned for a position out of range or for a row with no id entry.
      long nId = -1; 
      
      if ( (position >= 0) && (mArrayList.size() > position) )
      {
	      Object obj = mArrayList.get(position).get(mContext.getString(R.string.key_menuitem_id)); 
	      if ( obj != null)
	      {
	    	  // The id is the stored object's hashCode, so an Integer id of 42 gives 42.
	    	  nId = obj.hashCode(); 
	      }
      }
      
      return nId; 
    }     
    
    @SuppressWarnings("unchecked")
	public View getView(int position, View convertView, ViewGroup parent) 
    {
    	boolean bLoading = false;
		int nListType = 15;
		
    	// A position at or past the end counts as a row still loading. nListType then stays 15, so
    	// a station layout is used.
    	if (mArrayList.size() <= position) 
    	{ 
    		bLoading = true;
    	}
    	else
    	{
    		// In-range rows must carry a list-type entry, because hashCode is called on it
    		// directly.
    		nListType = mArrayList.get(position).get(mContext.getString(R.string.key_menuitem_listtype)).hashCode();
    	}
    	
    	TextView name = null; 
    	TextView sampleRate = null;
    	TextView locOrGenre = null;
    	TextView widgetNo = null;
    	RelativeLayout rLayout = null;
    	
    	int nResId = 0;
      if (nListType == 15)
      {
    	  if(mbLowerSDKVersionForLayout)
    	  {
        	  nResId = R.layout.listitem_station_lower_version;
    	  }
    	  else
    	  {
        	  nResId = R.layout.listitem_station;
    	  }
      }
      else
      {
    	  nResId = R.layout.listitem_folder;
      }
    	
      if (convertView == null)
      {    
      	rLayout = (RelativeLayout)mInflater.inflate(nResId, parent, false);
      }
      else
      {
      	// The check below tells the layouts apart only by the class of child index 1. A TextView
      	// there is kept for the folder layout and a LinearLayout for a station layout. A loading
      	// row reuses whatever view it is given.
      	rLayout = (RelativeLayout)convertView;
      	
      	// Inflate anew unless the recycled view already fits the needed layout
      	if ( !bLoading && ( !(rLayout.getChildAt(1) instanceof TextView) || nResId != R.layout.listitem_folder ) &&
      						( !(rLayout.getChildAt(1) instanceof LinearLayout) || nResId == R.layout.listitem_folder )
          	 )
      	{
      		rLayout = (RelativeLayout)mInflater.inflate(nResId, parent, false);
      	}
      }
    	     	
      // Views not found in the chosen layout stay null and are skipped when the row is filled, so
      // each layout only needs the ids it shows.
      int nRLChildCount = rLayout.getChildCount();
      for(int i = 0; i < nRLChildCount; i ++) 
      {
    		View			v	=	rLayout.getChildAt(i);
    		
    		switch(v.getId())
    		{
    			case R.id.TVName:
    				name		=	(TextView)v;
    				break;
    			case R.id.TVSamplerate:
    				sampleRate	=	(TextView)v;
    				break;
    			case R.id.LinearLayout:
    			{
    				LinearLayout	ll		=	(LinearLayout)v;
    				int nLLChildCount = ll.getChildCount();
    				for(int j = 0; j < nLLChildCount; j ++) 
    				{
    					v			=	ll.getChildAt(j);
    					
    					switch(v.getId())
    					{
    						case R.id.TVName:
    							name		=	(TextView)v;
    							break;
    						// Inside RLSecond the widget number and the location/genre text are
    						// one level deeper, so they are searched for separately.
    						case R.id.RLSecond:
    						{
    							RelativeLayout	rl2	=	(RelativeLayout)v;
    							int nRLChildCount2 = rl2.getChildCount();
    							for(int k = 0; k < nRLChildCount2; k ++) 
    							{
    								v			=	rl2.getChildAt(k);
    								switch(v.getId())
    								{
    									case R.id.TVWidgetNo:
    										widgetNo		=	(TextView)v;
    										break;
    									case R.id.TVLocandGenre:
    										locOrGenre		=	(TextView)v;
        									break;
    								}
    							}
    							break;
    						}
    						case R.id.TVLocandGenre:
    							locOrGenre		=	(TextView)v;
    							break;
    					}
    				}
    				break;
    			}
    		}
      }
      
      if (!bLoading)
      {
        if (nListType == 15)
        {
          // Only station rows reach this block. Folder rows fill just the name below.
          Map<String, Object> item = mArrayList.get(position); 
          
          int nSampleRate = 0;
          Object obj = item.get(mContext.getString(R.string.key_menuitem_samplerate)); 
          if(obj != null)
          {
              nSampleRate = obj.hashCode();
          }
  
          String sLocAndGenre = (String)item.get(mContext.getString(R.string.key_menuitem_locandgenre)); 
          
          if (sampleRate != null)
          {
        	  // Only whole thousands are kept. A rate of 44100 gives 44 and shows "44K". Any rate
        	  // under 1000, or a missing one, gives 0 and shows just "K".
        	  int nSampleRateInKps = nSampleRate / 1000;
        	  String sSampleRateInKps;
        	  if(nSampleRateInKps == 0)
        	  {
        		  sSampleRateInKps = new StringBuilder(String.valueOf("K")).toString();
        	  }
        	  else
        	  {
        		  sSampleRateInKps = new StringBuilder(String.valueOf(String.valueOf(nSampleRateInKps))).append("K").toString();
        	  }
        	  sampleRate.setText(sSampleRateInKps); 
        	  // A null tag marks the view as holding real data. The loading branch sets the tag to
        	  // the adapter instead.
        	  sampleRate.setTag(null);
          }
  
          if (widgetNo != null)
          {
            obj = mArrayList.get(position).get(mContext.getString(R.string.key_menuitem_widget_no)); 
            // A zero, negative or missing widget number hides the view. With GONE the view also
            // takes no space.
            if ( (obj == null) || (obj.hashCode() <= 0) )
            {
              widgetNo.setVisibility(View.GONE);
            }
            else
            {
              widgetNo.setVisibility(View.VISIBLE);
              widgetNo.setText(String.valueOf(obj.hashCode()));
            }
          }
          
          if (locOrGenre != null)
          {
        	  locOrGenre.setText(sLocAndGenre);
        	  locOrGenre.setTag(null);
          }
        }

        if (name != null)
        {    	  
	        String sName = (String)mArrayList.get(position).get(mContext.getString(R.string.key_menuitem_title));
	        
	        name.setText(sName);
	        name.setTag(null);
	        
	        int nId = 0;
	        
	        Object obj = mArrayList.get(position).get(mContext.getString(R.string.key_menuitem_color)); 
	        // For station rows, a positive color entry selects the top-title color.
	        int nGenAndCounTop = 0;
	        if(obj != null)
	        {
	        	nGenAndCounTop = obj.hashCode();
	        }

	        if (nListType != 15)
	        {
	            Typeface orgTf = name.getTypeface();
	            if (orgTf == null)
	            {
	            	orgTf = Typeface.DEFAULT;
	            }
	
	            int oldTextStyle = orgTf.getStyle();
	            // -1 means the typeface already has the wanted style, so setTypeface is skipped
	            // and the typeface is left as it is.
	            int textStyle = -1;
	            // Folder rows of type 5 or 6 get the bold, distinct color only while the group
	            // list type is 3. All other folder rows get the normal style.
	            if(mnCurrGroupListType == 3
	            && (nListType == 5 || nListType == 6)
	            )
	            {
	              nId = R.color.custom_textcolor_list_folder_ex_title;
	              textStyle = oldTextStyle != Typeface.BOLD?Typeface.BOLD:-1;
	            }
	            else
	            {
	              nId = R.color.custom_textcolor_list_folder_title;
	              textStyle = oldTextStyle != Typeface.NORMAL?Typeface.NORMAL:-1;
	            }
	            if (textStyle != -1)
	            {
	            	name.setTypeface(orgTf, textStyle);
	            }
	        }
	        else
	        {
	        	if (nGenAndCounTop > 0)
	        	{
	        		nId = R.color.custom_textcolor_list_station_top_title;
	        	}
	        	else
	        	{
	        		nId = R.color.custom_textcolor_list_station_title;
	        	}
	        }
	        
	        if (nId != 0) 
	        {
	            try 
	            {
	                // The color id names an XML color resource, which is parsed into a
	                // ColorStateList so the text color can follow the view's state. Any failure is
	                // swallowed, and the text keeps the color the view already had.
	                XmlResourceParser xpp =  mContext.getResources().getXml(nId);
	                ColorStateList  cl = ColorStateList.createFromXml(mContext.getResources(), xpp);
	                name.setTextColor(cl);
	            } 
	            catch (Exception e) 
	            {
	            	;
	            }
	        }
        }
      }
      else
      {
          // A loading row always uses a station layout. Its extra fields are cleared and tagged so
          // that leftover data from a recycled view does not show.
          if (nListType == 15)
          {
	          if (widgetNo != null)
	          {
	        	  widgetNo.setVisibility(View.GONE);
	          }

	          if (sampleRate != null)
	          {
	        	  sampleRate.setText(""); 
	        	  sampleRate.setTag(this);
	          }

	          if (locOrGenre != null)
	          {
	        	  locOrGenre.setText(""); 
	        	  locOrGenre.setTag(this);
	          }
          }
    	  
          if (name != null)
          {
	          name.setText("Loading..."); 
	          name.setTag(this);
          }
      }
      
      return rLayout; 
    }
}
