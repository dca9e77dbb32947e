/*
 * Shows the users who gave one answer to a research question. onResume takes the research,
 * question and answer numbers from the launching intent, and memberget posts them to the server as
 * a wrapped JSON string. On a "200" reply the returned rows replace the psresearchuser table in
 * the local xid_menu database. memberlistview then reads that table back, sorted by user_name,
 * into Feed objects that FeedAdapter renders as name-and-id lines.
 */
package com.midador.bsks_abookn;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResearchMemberList extends Activity implements  View.OnTouchListener{
	Button backbutton;

	ListView mylistview;
	/**
	 * Outgoing parameters go through sencrypt and replies through sdecryptutf on this instance
	 * before they are parsed.
	 */
	kisa shinc;
	ArrayList<Feed> m_orders;
	FeedAdapter m_adapter;

	/**
	 * Static, so they outlive this activity instance. onResume overwrites them only when the
	 * intent has extras, and memberget reads them from here.
	 */
	static String researchnum;
	static String questionnum;
	static String answernum;
	
	/**
	 * One Toast is reused across calls and instances, so a new message replaces the text of the
	 * one shown instead of queuing another.
	 */
	static Toast t;
	
	public void toastshow(String tmessage)
	{
		if(t==null)
		{
			t=Toast.makeText(getApplicationContext(), tmessage, Toast.LENGTH_SHORT);
		}
		else
		{
			t.setText(tmessage);
		}
		t.show();
	}
	
	/**
	 * Only wires the views. Loading is left to onResume, so it runs again each time the activity
	 * returns to the foreground.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.researchmemberlist);
		

		backbutton =findViewById(R.id.backbutton);

		mylistview=findViewById(R.id.mlist);
		
		shinc=new kisa();
		
		backbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	finish();
            }
        });
	}

	/**
	 * Returning true makes the inflated menu show.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * With no extras nothing is loaded, and the list stays as it was.
	 */
	@Override
	public void onResume() {
		super.onResume();
    	Bundle key =getIntent().getExtras();
		if(key!=null)
		{
			researchnum=key.getString("researchnum");
			questionnum=key.getString("questionnum");
			answernum=key.getString("answernum");

		memberget();
		}
	}

	

	/**
	 * Sends {"xidps":{researchnum,questionnum,answernum}} in one form field named param to the
	 * researchurl resource plus aresearchanswerresult. The post is asynchronous; on success the
	 * reply ends in memberlistview.
	 */
	public void memberget()
	{
		String url =getResources().getString(R.string.researchurl)+"aresearchanswerresult";

		JSONObject jobdata = new JSONObject(); 
		JSONObject jobsettings = new JSONObject();
		
		try
		{
			jobdata.put("researchnum",researchnum); 
			jobdata.put("questionnum",questionnum);
			jobdata.put("answernum",answernum);
			
			
			jobsettings.put("xidps",jobdata); 
		} catch (JSONException e) {
			Log.e("error12", e.getMessage());
		}
		Log.e("URL", url);
		Log.e("보낸값", jobsettings.toString());
		String sendapm="";
		
		try {
			// If sencrypt throws, sendapm stays empty and the request is still posted.
			sendapm=shinc.sencrypt(jobsettings.toString());
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		RequestParams params=new RequestParams();
		params.put("param", sendapm);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(url, params, new AsyncHttpResponseHandler() {
			String decryptapm="";
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) { // 성공시
				// A null body or a failed conversion leaves decryptapm empty. The toast is shown,
				// and the parse below then throws JSONException, which the outer catch only logs.
				if(responseBody!=null) {
					try {

						decryptapm = shinc.sdecryptutf(new String(responseBody));
					}
					catch (UnsupportedEncodingException e) {
						Log.e("error13", e.getMessage());
					}
				}
				
				if(decryptapm.equals(""))
				{
					toastshow(getText(R.string.all_message1).toString());
				}
				Log.e("ps", decryptapm);
				try
				{
					JSONObject receiveObject=new JSONObject(decryptapm);
					JSONObject receiveObject2 = receiveObject.getJSONObject("xidps");

					String mstatus =receiveObject2.getString("status");
					
					// Any other status leaves the table and the list unchanged, with no message.
					if(mstatus.equals("200"))
					{
					
						SQLiteDatabase mydb1 = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
						
						// Dropping and recreating the table makes it hold only this reply, never
						// rows from an earlier query.
						mydb1.execSQL("drop table if exists psresearchuser");
						  mydb1.execSQL("CREATE TABLE if not exists psresearchuser("
								  + "sun INTEGER PRIMARY KEY AUTOINCREMENT,"
								  + "researchnum TEXT,"
								  + "response_usernum TEXT,"
								  + "user_id TEXT,"
								  + "user_name TEXT,"
							  	  + "response_state TEXT,"
							  	  + "sugang_year TEXT,"
							  	  + "sugang_semester TEXT,"
							  	  + "sugang_sub_code TEXT,"
							  	  + "sugang_sub_name TEXT,"
							  	  + "sugang_class TEXT,"
							  	  + "researchresult TEXT"
								  + ")");
						
						JSONArray resultList;
						// A reply without resultList closes the database before the exception
						// reaches the outer catch. By then the table has already been emptied.
						try {
							resultList=receiveObject2.getJSONArray("resultList");
						}
						catch(JSONException e){
							mydb1.close();
							throw e;
						}
						
						int length=resultList.length();
						// Placeholders bind each value, so quotes in names are stored as text. A
						// row missing any of the eleven keys is logged and skipped, and the rest
						// are still inserted.
						for(int i=0;i<length;i++) {
							try {
							mydb1.execSQL("insert into psresearchuser("
									+ "researchnum,"
									+ "response_usernum,"
									+ "user_id,"
									+ "user_name,"
									+ "response_state,"
									+ "sugang_year,"
									+ "sugang_semester,"
									+ "sugang_sub_code,"
									+ "sugang_sub_name,"
									+ "sugang_class,"
									+ "researchresult"
									+ ") values(?,?,?,?,?,?,?,?,?,?,?)",
									new Object[] {
									resultList.getJSONObject(i).getString("researchnum"),
									resultList.getJSONObject(i).getString("response_usernum"),
									resultList.getJSONObject(i).getString("user_id"),
									resultList.getJSONObject(i).getString("user_name"),
									resultList.getJSONObject(i).getString("response_state"),
									resultList.getJSONObject(i).getString("sugang_year"),
									resultList.getJSONObject(i).getString("sugang_semester"),
									resultList.getJSONObject(i).getString("sugang_sub_code"),
									resultList.getJSONObject(i).getString("sugang_sub_name"),
									resultList.getJSONObject(i).getString("sugang_class"),
									resultList.getJSONObject(i).getString("researchresult")
									});
							}
							catch(Exception ex){
								Log.e("error14", ex.getMessage());
							}
						}

						  mydb1.close();
						  
						  // Runs after the database is closed and reopens it to read the new rows.
						  memberlistview();
					}
					
					

				} catch (JSONException e) {
					Log.e("shin", e.getMessage());
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) { // 실패시
				toastshow(getText(R.string.all_message1).toString());
				finish();
			}
			@Override
			public void onFinish() { // 종료시
				Log.e("shin", "FINISH");
			}
		});
	}

	
	/**
	 * Rebuilds the list from the stored table with a new adapter on each call, so it shows what
	 * the last successful reply wrote.
	 */
	public void memberlistview()
	{

		SQLiteDatabase mydb1 = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
		Cursor rs = mydb1.rawQuery("select * from psresearchuser order by user_name",null);
		
		int recordcount=rs.getCount();
		rs.moveToFirst();

    	m_orders = new ArrayList<Feed>(1);
    	m_orders.clear();

			for(int i=0;i<recordcount;i++)
			{
				// Column 0 is the autoincrement sun key and is skipped. Columns 1 to 11 follow the
				// table's declared order, which matches the order of the Feed constructor's
				// parameters.
				Feed o1 = new Feed(rs.getString(1),rs.getString(2),rs.getString(3),rs.getString(4),rs.getString(5),rs.getString(6),rs.getString(7),rs.getString(8),rs.getString(9),rs.getString(10),rs.getString(11));
				m_orders.add(o1);
				rs.moveToNext();    	 
			}

			rs.close();
			mydb1.close();

		m_adapter = new FeedAdapter(getApplicationContext(), R.layout.csubitem,m_orders);

		mylistview.setDividerHeight(1);
		mylistview.setAdapter(m_adapter);
		m_adapter.notifyDataSetChanged();
	}

	/**
	 * Holds one stored row; the adapter reads only getuser_name and getuser_id.
	 */
	class Feed {
		private String researchnum;
		private String response_usernum;
		private String user_id;
		private String user_name;
		private String response_state;
		private String sugang_year;
		private String sugang_semester;
		private String sugang_sub_code;
		private String sugang_sub_name;
		private String sugang_class;
		private String researchresult;

		public Feed(String researchnum,String response_usernum,String user_id,String user_name,
				String response_state,String sugang_year,String sugang_semester,String sugang_sub_code,
				String sugang_sub_name,String sugang_class,String researchresult) {
			this.researchnum = researchnum;
			this.response_usernum = response_usernum;
			this.user_id=user_id;
			this.user_name=user_name;
			this.response_state=response_state;
			this.sugang_year=sugang_year;
			this.sugang_semester=sugang_semester;
			this.sugang_sub_code=sugang_sub_code;
			this.sugang_sub_name=sugang_sub_name;
			this.sugang_class=sugang_class;
			this.researchresult=researchresult;
		}

		public String getresearchnum() {
			return this.researchnum;
		}

		public String getresponse_usernum() {
			return this.response_usernum;
		}

		public String getuser_id() {
			return this.user_id;
		}

		public String getuser_name() {
			return this.user_name;
		}

		public String getresponse_state() {
			return this.response_state;
		}

		public String getsugang_year() {
			return this.sugang_year;
		}

		public String getsugang_semester() {
			return this.sugang_semester;
		}

		public String getsugang_sub_code() {
			return this.sugang_sub_code;
		}

		public String getsugang_sub_name() {
			return this.sugang_sub_name;
		}

		public String getsugang_class() {
			return this.sugang_class;
		}

		public String getresearchresult() {
			return this.researchresult;
		}
		
		
		public void setresearchnum(String researchnum) {
			this.researchnum = researchnum;
		}
		public void setresponse_usernum(String response_usernum) {
		    this.response_usernum=response_usernum;
		}
		public void setuser_id(String user_id) {
		    this.user_id=user_id;
		}
		public void setuser_name(String user_name) {
		    this.user_name=user_name;
		}
		public void setresponse_state(String response_state) {
		    this.response_state=response_state;
		}
		public void setsugang_year(String sugang_year) {
		    this.sugang_year=sugang_year;
		}
		public void setsugang_semester(String sugang_semester) {
		    this.sugang_semester=sugang_semester;
		}
		public void setsugang_sub_code(String sugang_sub_code) {
		    this.sugang_sub_code=sugang_sub_code;
		}
		public void setsugang_sub_name(String sugang_sub_name) {
		    this.sugang_sub_name=sugang_sub_name;
		}
		public void setsugang_class(String sugang_class) {
		    this.sugang_class=sugang_class;
		}
		public void setresearchresult(String researchresult) {
		    this.researchresult=researchresult;
		}
	}//class Feed

	/**
	 * Fills only nametext in each csubitem row.
	 */
	private class FeedAdapter extends ArrayAdapter<Feed> {

		private ArrayList<Feed> items;

		public FeedAdapter(Context context, int textViewResourceId,ArrayList<Feed> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			View v = convertView;

			// Reuses the recycled row view when the list supplies one, and inflates only when it
			// is null.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.csubitem, null);
			}

			Feed o = items.get(position);

			if (o != null) { 
				TextView nametext = v.findViewById(R.id.nametext);
				ImageView copyimage = v.findViewById(R.id.maincopy_image);
				// The copy icon in the row layout is hidden for every row here.
				copyimage.setVisibility(View.GONE);
				
				if(nametext!=null)
				{
					// A user_name of A and a user_id of 7 show as "A  (7)".
					nametext.setText(o.getuser_name()+"  ("+o.getuser_id()+")");
				}
			}
			return v;
		}
	} 
	/**
	 * Returns false, so touches are never consumed and go on to normal handling.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
}
