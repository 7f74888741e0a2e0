/*
 * Shows the signed-in user's membership status and lets them buy a membership tier or send
 * feedback. onCreate wires the buttons, then asks /if/getmemberstat for the status, and
 * memberStatHandler turns the reply into the text of memberDesc. Each purchase path posts an order
 * with a fixed count to /if/alipaygetex. orderHandler passes the returned data string to
 * startAlipayPay, which runs the Alipay PayTask on a worker thread and sends the result map back
 * to payHandler on the UI thread. Requests that show loadingHelper rely on their reply handler to
 * dismiss it.
 */
package cn.dalmevel.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalmevel.client.alipay.AlipayAuthResult;
import cn.dalmevel.client.alipay.AlipayPayResult;
import cn.dalmevel.client.popup.PopupDialog;

import com.alipay.sdk.app.PayTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class MemberActivity extends Activity{
	RelativeLayout backButton;
	TextView rightButton,memberNumber,memberDesc;
	ImageView memberImage;
	RelativeLayout buy30Button,buy365Button,feedbackLayout,buy199Button,buy299Button;
	EditText commentEdit;
	/**
	 * Shared busy indicator: sendFeedback and each order method show it, and feedbackHandler and
	 * orderHandler dismiss it on any message before they look at its code.
	 */
	public LoadingDialog loadingHelper=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_member);

		
		// Created before any listener is attached, because the feedback and order paths call show
		// on it.
		loadingHelper=new LoadingDialog(this);
		backButton=(RelativeLayout)findViewById(R.id.backbutton);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		commentEdit=(EditText)findViewById(R.id.commentedit);
		
		rightButton=(TextView)findViewById(R.id.rightbutton);
		rightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MemberActivity.this,MemberDetailActivity.class);
				startActivity(intent);
			}
		});
		memberNumber=(TextView)findViewById(R.id.membernumber);
		// Concatenating with an empty string turns m_SelfNumber into text whatever its type.
		memberNumber.setText(""+MainView.m_SelfNumber);
		
		memberDesc=(TextView)findViewById(R.id.memberdesc);
		memberImage=(ImageView)findViewById(R.id.memberimg);
		
		buy30Button=(RelativeLayout)findViewById(R.id.m30button);
		buy30Button.setClickable(true);
		buy30Button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sends an order whose count is "50".
				requestOrder50();
			}
		});
		buy365Button=(RelativeLayout)findViewById(R.id.m365button);
		buy365Button.setClickable(true);
		buy365Button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				requestOrder100();
			}
		});
		buy199Button=(RelativeLayout)findViewById(R.id.m199button);
		buy199Button.setClickable(true);
		buy199Button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				requestOrder199();
			}
		});
		
		feedbackLayout=(RelativeLayout)findViewById(R.id.feedbackrel);
		feedbackLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PopupDialog pop=new PopupDialog(MemberActivity.this, R.layout.popup_gravityaddtext, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,getWindow()) {
					@Override
					protected void initView() {
						View content=getContentView();
						((TextView)content.findViewById(R.id.title)).setText("会员体验反馈");
						((EditText)content.findViewById(R.id.textcontent)).setHint("请输入反馈内容");
						((TextView)content.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								dismiss();
							}
						});
						((TextView)content.findViewById(R.id.done)).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								View content=getContentView();
								EditText edit=(EditText)content.findViewById(R.id.textcontent);
								// Text equal to the empty string is rejected with a toast and the
								// popup stays open; any other text, even only spaces, is sent and
								// the popup is then dismissed.
								if(edit.getText().toString().equals("")){
									AppUtils.showToast(MemberActivity.this, "请输入反馈内容");
									return;
								}
								sendFeedback(edit.getText().toString());
								dismiss();
							}
						});
					}
					@Override
					protected void onDismissed() {
					}
				};
				// With outside touches disabled, this popup closes only through cancel or an
				// accepted done.
				pop.getConfig().outsideTouchable = false;
				// Uses a y offset of -200, where the other popups in this class use 0.
				pop.show(getWindow().getDecorView(), 0, -200);
			}
		});
		
		buy299Button=(RelativeLayout)findViewById(R.id.m299button);
		buy299Button.setClickable(true);
		buy299Button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// The 299 tier goes through a confirmation popup whose text warns against buying
				// lifetime membership twice; only its done button, relabelled as go to pay, calls
				// goToPay.
				new PopupDialog(MemberActivity.this, R.layout.popup_gravityyesno,  LayoutParams.WRAP_CONTENT,   LayoutParams.WRAP_CONTENT,   getWindow()) {
					@Override 
					protected void initView() {
						View content=getContentView();
						((TextView)content.findViewById(R.id.title)).setText("终身会员指的是在悦学运营期间无限使用期的会员,请勿重复购买");
						((TextView)content.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								dismiss();
							}
						});
						TextView btn=(TextView)content.findViewById(R.id.done);
						btn.setText("去支付");
						btn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dismiss();
								goToPay();
							}
						});
					}
					
					@Override 
					protected void onDismissed() {
					}
				}.show(getWindow().getDecorView(), 0, 0);
				
				
			}
		});
		// The status is requested once per onCreate, so memberDesc keeps its layout text until the
		// reply arrives.
		loadMemberStat();
	}
	
	/**
	 * Sends m_SelfID as sendid and shows no loading dialog, so memberStatHandler has nothing to
	 * dismiss. If building the JSON fails, the stack trace is printed and nothing else happens.
	 */
	void loadMemberStat(){
		try {
			JSONObject json = new JSONObject();
			json.put("sendid",MainView.m_SelfID);
	    	AppUtils.postJson("/if/getmemberstat",json.toString(),memberStatHandler);
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
	}
	
	/**
	 * sendid and username both carry m_SelfNumber here, while loadMemberStat puts m_SelfID in
	 * sendid.
	 */
	void sendFeedback(String content){
		try {
			loadingHelper.show("载入中");
			JSONObject json = new JSONObject();
			json.put("sendid",MainView.m_SelfNumber);
			json.put("username",MainView.m_SelfNumber);
			json.put("userid",MainView.m_SelfID);
			json.put("content",content);
	    	AppUtils.postJson("/if/dofeedback",json.toString(),feedbackHandler);
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Parses the reply only for code 200 with a non-null string. Any other code, a missing key or
	 * a parse failure leaves memberDesc unchanged, because the catch is empty.
	 */
	protected Handler memberStatHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(200==msg.what) {
				String json=(String)msg.obj;
				try {
					if(json!=null){
						JSONObject jsonObject = new JSONObject(json);
						String iserror=jsonObject.getString("error");
						// The flags are read with getString and compared as text, so the server
						// must send "false" and "true" in that exact form.
						if(iserror.equals("false")){
							String stat=jsonObject.getString("stat");
							if(stat.equals("true")){
								String posdate=jsonObject.getString("date");
								SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd"); 
								Date istdate=formatter.parse(posdate);
								// Date.getYear counts from 1900, so adding 1900 gives the calendar
								// year. An expiry year of 2051 or later is shown as lifetime
								// membership instead of as a date.
								if(1900+istdate.getYear()>2050){
									memberDesc.setText("会员有效期:终身会员");
								}else{
									memberDesc.setText("会员有效期:"+posdate);
								}
							}
							else{
								// When stat is not true, an empty date or the text NaN-NaN-NaN
								// counts as never having paid, and a 30-day trial is measured from
								// cdate. Any other date counts as a lapsed membership.
								String posdate=jsonObject.getString("date");
								if(posdate.equals("") || posdate.equals("NaN-NaN-NaN")){
									String cdate=jsonObject.getString("cdate");
									SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd"); 
									Date istdate=formatter.parse(cdate);
									// addDays returns a string, which is parsed back with the same
									// pattern so it can be compared with the current time.
									String ndate=AppUtils.addDays(istdate,30);
									Date posd =formatter.parse(ndate);
									Date dtnow=new Date();
									// Parsed with yyyy-MM-dd, the trial end falls at local
									// midnight, so the trial shows as over from the first moment
									// of that day.
									if(dtnow.getTime()>posd.getTime()){
										memberDesc.setText("未开通");
									}
									else{
										memberDesc.setText("试用期至:"+ndate);
									}
								}
								else{
									
									memberDesc.setText("会员到期");
								}
							}
						}else{
							// Any error value other than false is shown as not activated.
							memberDesc.setText("未开通");
						}
					}
				} catch (Exception e) {
				}
			}
		}
	};
	/**
	 * Dismisses loading for every message. For code 200, error false opens a thank-you popup,
	 * while another error value or a parse failure shows a failure toast; any other code shows
	 * nothing.
	 */
	protected Handler feedbackHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			loadingHelper.dismiss();
			if(200==msg.what) {
				String json=(String)msg.obj;
				try {
					if(json!=null){
						JSONObject jsonObject = new JSONObject(json);
						String iserror=jsonObject.getString("error");
						if(iserror.equals("false")){
							PopupDialog pop=new PopupDialog(MemberActivity.this, R.layout.popup_gravityyes, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,getWindow()) {
								@Override
								protected void initView() {
									View content=getContentView();
									((TextView)content.findViewById(R.id.title)).setText("感谢您的反馈");
									((TextView)content.findViewById(R.id.done)).setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dismiss();
											
										}
									});
								}
								@Override
								protected void onDismissed() {
								}
							};
							pop.getConfig().outsideTouchable = false;
							pop.show(getWindow().getDecorView(), 0, 0);
						}else{
							AppUtils.showToast(MemberActivity.this, "提交失败");
						}
					}
				} catch (Exception e) {
					AppUtils.showToast(MemberActivity.this, "提交失败");
				}
			}
		}
	};
	/**
	 * Each of the four order methods builds the same body and differs only in count (100 here,
	 * then 50, 199 and 299), and all of them reply to orderHandler.
	 */
	void requestOrder100() {
		try {
			loadingHelper.show("载入中");
			JSONObject json= new JSONObject();
			json.put("sendid", MainView.m_SelfNumber);
			json.put("userid", MainView.m_SelfID);
			json.put("count", "100");
			// The comment is read from commentEdit at click time and is empty if nothing was
			// typed.
			json.put("comment", commentEdit.getText().toString());
    	    AppUtils.postJson("/if/alipaygetex",json.toString(),orderHandler);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
	
	void requestOrder50() {
		try {
			loadingHelper.show("载入中");
			JSONObject json= new JSONObject();
			json.put("sendid", MainView.m_SelfNumber);
			json.put("userid", MainView.m_SelfID);
			json.put("count", "50");
			json.put("comment", commentEdit.getText().toString());
    	    AppUtils.postJson("/if/alipaygetex",json.toString(),orderHandler);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
	
	/**
	 * Reached from buy199Button and sends count "199".
	 */
	void requestOrder199() {
		try {
			loadingHelper.show("载入中");
			JSONObject json= new JSONObject();
			json.put("sendid", MainView.m_SelfNumber);
			json.put("userid", MainView.m_SelfID);
			json.put("count", "199");
			json.put("comment", commentEdit.getText().toString());
    	    AppUtils.postJson("/if/alipaygetex",json.toString(),orderHandler);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
	/**
	 * Sends count "299" and is called only from the done button of the lifetime confirmation
	 * popup.
	 */
	void goToPay(){
		try {
			loadingHelper.show("载入中");
			JSONObject json= new JSONObject();
			json.put("sendid", MainView.m_SelfNumber);
			json.put("userid", MainView.m_SelfID);
			json.put("count", "299");
			json.put("comment", commentEdit.getText().toString());
    	    AppUtils.postJson("/if/alipaygetex",json.toString(),orderHandler);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
	/**
	 * When error is false, the data field is handed unchanged to the Alipay SDK as the order
	 * string. Another error value shows a toast asking the user to reopen the app, and parse
	 * failures are dropped silently after the loading dialog is gone.
	 */
	protected Handler orderHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			loadingHelper.dismiss();
			if(200==msg.what) {
				String json=(String)msg.obj;
				try {
					if(json!=null){
						JSONObject jsonObject = new JSONObject(json);
						String iserror=jsonObject.getString("error");
						if(iserror.equals("false")){
							final String payInfo=jsonObject.getString("data");
							startAlipayPay(payInfo);
						}else{
							AppUtils.showToast(MemberActivity.this, "请求失败,如反复出现此问题,请重新打开本应用重试");
						}
					}
				} catch (Exception e) {
				}
			}
		}
	};
	/**
	 * payV2 blocks until the payment flow ends, so it runs on a new thread rather than on the UI
	 * thread; true asks the SDK to show its own loading view.
	 */
	public void startAlipayPay(final String payInfo){
		final Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(MemberActivity.this);
				Map<String, String> result = alipay.payV2(payInfo, true);
				Log.i("msp", result.toString());

				// what is set to 1, the value of MSG_ALIPAY_PAY, so payHandler reads obj as a
				// payment result map.
				Message msg = new Message();
				msg.what = 1;//支付
				msg.obj = result;//支付返回结果放在msg里面
				// The result returns to the main thread through payHandler so the toast is shown
				// from the UI thread.
				payHandler.sendMessage(msg);
			}
		};
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	private static final int MSG_ALIPAY_PAY = 1;//支付
	private static final int MSG_ALIPAY_AUTH = 2;//授权
	/**
	 * Created in a field initializer while the activity is built on the main thread, so its
	 * messages are handled there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler payHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_ALIPAY_PAY: {
					//获取msg数据
					AlipayPayResult payResult = new AlipayPayResult((Map<String, String>) msg.obj);
					//解析数据
					payResult.parseResult();
					//获取解析后的信息
					String resultStatus = payResult.getResultStatus();//resultStatus为状态码，“9000”为成功

					// Only a resultStatus of exactly 9000 shows the success toast; any other
					// value, or null, shows the failure toast.
					if (TextUtils.equals(resultStatus, "9000")) {
						Toast.makeText(MemberActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(MemberActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
					}
					break;
				}
				case MSG_ALIPAY_AUTH: {//授权回调
					// The authorization branch passes true as the second argument, and both of its
					// toasts append the auth code, even on failure.
					AlipayAuthResult payResult = new AlipayAuthResult((Map<String, String>) msg.obj, true);

					if (TextUtils.equals(payResult.getResultStatus(), "9000") && TextUtils.equals(payResult.getResultCode(), "200")) {//结果状态码为"9000"并且resultCode为"200"则代表授权成功
						Toast.makeText(MemberActivity.this, "授权成功\n" + String.format("authCode:%s", payResult.getAuthCode()), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(MemberActivity.this, "授权失败" + String.format("authCode:%s", payResult.getAuthCode()), Toast.LENGTH_SHORT).show();
					}
					break;
				}
				default:
					break;
			}
		}
	};
	
}
