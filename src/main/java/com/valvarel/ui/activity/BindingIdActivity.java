/*
 * Lets the user enter an ID card number with front and back photos, uploads any photo not yet on
 * the server, then submits the number with both photo URLs. On start it fetches the user's stored
 * ID entries, which fill a dropdown under the input. Through refreshPreview, a stored entry whose
 * number matches the input supplies its photo URLs. localPaths and uploadedUrls are indexed by
 * side (0 front, 1 back); a newly picked photo sets the path and clears the URL, so the photo is
 * uploaded again. Uploads run one at a time through updateUI, tracked by uploadIndex, and are
 * followed by the submit request, whose result depends on resourceType.
 */
package com.valvarel.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.util.PathUtil;
import com.valvarel.R;
import com.valvarel.model.IDNumber;
import com.valvarel.model.result.FindUserIDResult;
import com.valvarel.model.result.UploadResult;
import com.valvarel.util.BitmapUtil;
import com.valvarel.util.CacheUtil;
import com.valvarel.util.DisplayUtil;
import com.valvarel.util.PriceFormatter;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.UserManager;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BindingIdActivity extends BaseActivity {

	EditText idNumberInput;
	private CheckBox agreeCheckBox;
	private ImageView moreButton;
	List<IDNumber> idNumbers;
	private ImageView frontImage;
	private ImageView backImage;
	private ImageView leftDeleteButton;
	private ImageView rightDeleteButton;
	private TextView saveButton;
	private TextView cancelButton;
	ListPopupWindow popupWindow;
	/**
	 * -1 means no order; only then is order_id left out of the submit request.
	 */
	private int orderId = -1;
	private String idNumber;
	private int resourceType;						// 1、添加身份证信息  2、直邮商品补全身份证信息  3、完善身份证信息  4、新增身份证信息
	/**
	 * Photo slot that the next picker result fills; saved and restored across recreation together
	 * with picPath.
	 */
	private int side;
	/**
	 * Paths of photos chosen on this screen that are not yet uploaded.
	 */
	private String[] localPaths = new String[2];
	/**
	 * Server URLs of each side; a non-empty entry means that side is skipped when uploading.
	 */
	private String[] uploadedUrls = new String[2];
	private String picPath;
	/**
	 * Side of the upload in flight; updateUI uses it to know where to store the returned URL.
	 */
	private int uploadIndex;
	
	private Intent createPickIntent() {
		Intent intent = null;
		if(Build.VERSION.SDK_INT<19) {  
		  intent = new Intent(Intent.ACTION_GET_CONTENT);  
		  intent.setType("image/*");
		} else {  
		  intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);  
		}
		return intent;
	}
	
	private Intent createCaptureIntent() {
		Intent intent;
		// Without storage, the method shows a toast and returns null, and that null still goes
		// into the chooser's intent array.
		if(!PriceFormatter.isSdCardAvailable()) {
			String error = getResources().getString(R.string.sd_card_does_not_exist);
			Toast.makeText(getApplicationContext(), error , Toast.LENGTH_SHORT).show();
			intent = null;
		}else {
			// The name is the user id followed by the current milliseconds, so user 42 at 1000 ms
			// gives 421000.jpg.
			String photoName = UserManager.getCurrentUser(this).getId() + System.currentTimeMillis() + ".jpg";
			picPath = PathUtil.getInstance().getImagePath().getPath() + "/" + photoName;
			File file = new File(picPath);
			// Creates the folder up front so the camera app has somewhere to write the file.
			file.getParentFile().mkdirs();
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		}
		return intent;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 291 is the request code both photo buttons use in onClick.
		if(requestCode == 291) {
			if(resultCode == RESULT_OK) {
				String path = null;
				if(data != null && data.getData() != null) {
					// A missing data URI means the camera wrote to picPath, which is why picPath
					// is saved across recreation.
					path = CacheUtil.getPathFromUri(this, data.getData());
				} else
					path  = picPath;
				// Clearing the URL makes uploadNext and updateUI upload this new photo even if the
				// side had a stored URL.
				localPaths[side] = path;
				uploadedUrls[side] = null;
				(side == 0 ? frontImage : backImage).setBackgroundResource(R.drawable.card_add2_n);
				(side == 0 ? leftDeleteButton : rightDeleteButton).setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(path), side == 0 ? frontImage : backImage, DisplayUtil.imageOptions);
			}
		}
	}
	
	private void uploadPic(int side) {
		EasyMap parameter = new EasyMap();
		parameter.put("contenttype", "image/jpeg");
		parameter.put("type", "pic");
		// The photo is scaled and compressed through BitmapUtil, then Base64-encoded into the
		// stream field.
		parameter.put("stream", Base64.encodeToString(BitmapUtil.compress(BitmapUtil.scale(localPaths[side], 1024.0F, 1024.0F)), Base64.DEFAULT));
		parameter.put("mobile", getUser().getMobile());
		// The request does not carry the side, so the reply is matched to a slot only through
		// uploadIndex.
		RequestSender.getInstance(this).request(HostSet.UPLOAD, UploadResult.class, this, parameter);
	}
	
	// Uploads the photos that have no URL yet, then submits the ID info
	private void uploadNext() {
		if(TextUtils.isEmpty(uploadedUrls[0])) {
			// uploadIndex is set before sending because updateUI reads it when the reply arrives.
			uploadPic(uploadIndex = 0);
		} else if(TextUtils.isEmpty(uploadedUrls[1])) {
			uploadPic(uploadIndex = 1);
		} else 
			submitInfo();
	}
	
	private void submitInfo() {
		String idNumber = idNumberInput.getText().toString().trim();
		EasyMap parameter = EasyMap.call()
			.chainPut("id_card_num", idNumber)
			.chainPut("a_pic", uploadedUrls[0])
			.chainPut("b_pic", uploadedUrls[1]);
		if(orderId != -1)
			parameter.chainPut("order_id", orderId);
		RequestSender.getInstance(this).request(HostSet.MODIFY_USER_ID_INFO_FOR_PAYMENT, EasyMap.class, this, parameter);
	}
	
	private void submit() {
		String idNumber = idNumberInput.getText().toString().trim();
		// Checks in order: a number is present, it passes the ID format check, and each side has
		// either a local photo or an uploaded URL.
		if(TextUtils.isEmpty(idNumber)) {
			showTips("请输入身份证号码");
			return ;
		} else if(!PriceFormatter.isValidIdCard(idNumber)) {
			showTips("请输入正确的身份证号");
			return ;
		}
		
		if((TextUtils.isEmpty(localPaths[0])&&TextUtils.isEmpty(uploadedUrls[0]))||(TextUtils.isEmpty(localPaths[1])&&TextUtils.isEmpty(uploadedUrls[1]))) {
			showTips("请上传完整的身份证照片");
			return ;
		}
		
		// The progress indicator is dismissed in updateUI when an upload fails or when the submit
		// request replies.
		showProgress(-1);
		uploadNext();
	}
	
	@Override
	public void updateUI(Object dataSource, int tag, int flag) {
		if(tag == HostSet.UPLOAD.getCode()) 
			if(1 == flag) {
				UploadResult result = (UploadResult)dataSource; 
				// For example, with two new photos: upload 0, reply, index becomes 1, its URL is
				// empty so upload 1, reply, then submit. If the back already had a URL, the first
				// reply goes straight to submit.
				if(uploadIndex == 0) {
					uploadedUrls[uploadIndex] = result.url;
					uploadIndex++;
					if(TextUtils.isEmpty(uploadedUrls[uploadIndex]))
						uploadPic(uploadIndex);
					else
						submitInfo();
				} else {
					uploadedUrls[uploadIndex] = result.url;
					submitInfo();
				}
			} else {
				// An upload failure ends the chain without submitting and shows the reply as text.
				dismissProgress();
				showTips((String)dataSource);
			}
		if(tag == HostSet.MODIFY_USER_ID_INFO_FOR_PAYMENT.getCode()) {
			dismissProgress();
			if(1 == flag) {
				// Type 2 opens the success screen with the order id and the extra_fee extra. Type
				// 4 returns the new entry as id_number. Other types return plain RESULT_OK. All of
				// them then finish.
				if(resourceType == 2)
					startActivity(new Intent(this, SubmitSuccessActivity.class).putExtra(SubmitSuccessActivity.KEY_ORDER_ID, orderId)
							.putExtra(SubmitSuccessActivity.KEY_ORDER_PRICE, getIntent().getIntExtra("extra_fee", 0)));
				else if(resourceType == 4) {
					showTips("添加身份证信息成功");
					Intent intent = new Intent();
					IDNumber idNumber = new IDNumber();
					idNumber.idCardNum = idNumberInput.getText().toString().trim();
					idNumber.aPic = uploadedUrls[0];
					idNumber.bPic = uploadedUrls[1];
					intent.putExtra("id_number", idNumber);
					setResult(RESULT_OK, intent);
				} else {
					showTips("更新身份证信息成功");
					setResult(RESULT_OK);
				}
				finish();
			} else {
				// On failure the progress indicator is already gone and the screen stays open for
				// another try.
				showTips("上传身份证信息失败");
			}
		}
		if(HostSet.FIND_USER_ID_INFO.getCode() == tag)
			if(1 == flag) {
				idNumbers = ((FindUserIDResult)dataSource).idNumberList;
				// The popup is created only here, on a successful lookup; the more button that
				// shows it becomes visible only through refreshPreview.
				popupWindow = new ListPopupWindow(this);
				popupWindow.setAnchorView(idNumberInput);
				List<String> objects = new ArrayList<>();
				for(IDNumber idNumber : idNumbers)
					objects.add(idNumber.idCardNum);
				popupWindow.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, objects));
				popupWindow.setOnItemClickListener(new PopupItemClickListener(this));
				// Pre-fills the first stored number only for types other than 3 and 4, and only
				// when the user has typed nothing.
				if(resourceType != 4 && resourceType != 3 && TextUtils.isEmpty(idNumberInput.getText().toString().trim()) && idNumbers != null && idNumbers.size() > 0)
					idNumberInput.setText(idNumbers.get(0).idCardNum);
				refreshPreview();
			}
	}
	
	// Shows the stored photos of the entered ID number, if it is already bound
	final void refreshPreview() {
		// With no stored entries the more button is hidden and the photos are left unchanged.
		if(idNumbers != null && idNumbers.size() > 0) {
			if(resourceType != 3 && resourceType != 4)
				moreButton.setVisibility(View.VISIBLE);
			String idNumber = idNumberInput.getText().toString().trim();
			for(IDNumber idNumberObject : idNumbers)
				if(idNumberObject.idCardNum.equalsIgnoreCase(idNumber)) {
					uploadedUrls[0] = idNumberObject.aPic;
					uploadedUrls[1] = idNumberObject.bPic;
					leftDeleteButton.setVisibility(View.VISIBLE);
					rightDeleteButton.setVisibility(View.VISIBLE);
					frontImage.setBackgroundResource(R.drawable.card_add2_n);
					backImage.setBackgroundResource(R.drawable.card_add2_n);
					ImageLoader.getInstance().displayImage(idNumberObject.aPic, frontImage, DisplayUtil.imageOptions);
					ImageLoader.getInstance().displayImage(idNumberObject.bPic, backImage, DisplayUtil.imageOptions);
					return ;
				}
		} else
			moreButton.setVisibility(View.GONE);
	}
	
	@Override
	protected void mainCode(Bundle savedInstanceState) {
		setContentView(R.layout.activity_binding_id);
		setTitle("绑定身份信息");
		getLeftImg().setOnClickListener(this);

		findViewById(R.id.txt_declare).setOnClickListener(this);
		idNumberInput = (EditText)findViewById(R.id.edit_id);
		agreeCheckBox = (CheckBox)findViewById(R.id.checkbox);
		moreButton = (ImageView)findViewById(R.id.image_more_id);
		moreButton.setOnClickListener(this);
		frontImage = (ImageView)findViewById(R.id.image_id_zheng);
		frontImage.setOnClickListener(this);
		backImage = (ImageView)findViewById(R.id.image_id_fan);
		backImage.setOnClickListener(this);
		leftDeleteButton = (ImageView)findViewById(R.id.image_del_left);
		leftDeleteButton.setOnClickListener(this);
		rightDeleteButton = (ImageView)findViewById(R.id.image_del_right);
		rightDeleteButton.setOnClickListener(this);
		saveButton = (TextView)findViewById(R.id.txt_save);
		saveButton.setOnClickListener(this);
		cancelButton = (TextView)findViewById(R.id.txt_cancel);
		cancelButton.setOnClickListener(this);

		// The camera can cause this activity to be recreated, so the capture path and side are
		// restored for onActivityResult.
		if(savedInstanceState != null) {
			String pick = savedInstanceState.getString("picPath");
			if(!TextUtils.isEmpty(pick))
				picPath = pick;
			side = savedInstanceState.getInt("side", side);
		}
		
		Intent intent = getIntent();
		if(intent!=null&&intent.hasExtra("extra_id_number")){
			idNumber=intent.getStringExtra("extra_id_number");
			idNumberInput.setText(idNumber);
		}
		
		if(intent!=null&&intent.hasExtra("extra_resource_type")){
			// Without this extra resourceType stays 0, and none of the layout branches below
			// apply.
			resourceType = intent.getIntExtra("extra_resource_type", 1);
		}

		orderId = intent.getIntExtra("extra_order_id", -1);

		if(resourceType == 1) {
			findViewById(R.id.txt_3).setVisibility(View.GONE);
			saveButton.setText("保存");
			saveButton.setBackgroundResource(R.drawable.button_bg);
			cancelButton.setVisibility(View.GONE);
		} else if(resourceType == 2) {
			((TextView)findViewById(R.id.txt_1)).setText("请为您购买的直邮商品补全身份证信息");
			findViewById(R.id.txt_2).setVisibility(View.GONE);
		} else if(resourceType == 3 || resourceType == 4) {
			((TextView)findViewById(R.id.txt_1)).setText("请完善身份证信息");
			findViewById(R.id.txt_2).setVisibility(View.GONE);
			saveButton.setText("保存");
			saveButton.setBackgroundResource(R.drawable.button_bg);
			cancelButton.setVisibility(View.GONE);
			if(resourceType == 4)
				setTitle("新增身份证信息");
		}
		
		EasyMap param = new EasyMap();
		// Sent with empty parameters; its reply drives the dropdown and preview in updateUI.
		RequestSender.getInstance(this).request(HostSet.FIND_USER_ID_INFO, FindUserIDResult.class, this, param);
		
		if(resourceType == 3) {
			// Type 3 locks the number, so only the photos can be changed.
			idNumberInput.setEnabled(false);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.image_more_id:
			popupWindow.show();
			break;
		case R.id.image_id_zheng:
			side = 0;
			// The capture intent is the chooser's option and the gallery intent is put under
			// EXTRA_INTENT; both requests share code 291.
			Intent intent = PriceFormatter.createChooser(new Intent[]{createCaptureIntent()});
			intent.putExtra(Intent.EXTRA_INTENT, createPickIntent());
			startActivityForResult(intent, 291);
			break;
		case R.id.image_del_left:
			leftDeleteButton.setVisibility(View.INVISIBLE);
			// Clearing both the path and the URL makes submit demand a new front photo.
			localPaths[0] = null;
			uploadedUrls[0] = null;
			frontImage.setImageBitmap(null);
			frontImage.setBackgroundResource(R.drawable.card_add_n);
			break;
		case R.id.image_id_fan:
			side = 1;
			intent = PriceFormatter.createChooser(new Intent[]{createCaptureIntent()});
			intent.putExtra(Intent.EXTRA_INTENT, createPickIntent());
			startActivityForResult(intent, 291);
			break;
		case R.id.image_del_right:
			rightDeleteButton.setVisibility(View.INVISIBLE);
			localPaths[1] = null;
			uploadedUrls[1] = null;
			backImage.setImageBitmap(null);
			backImage.setBackgroundResource(R.drawable.card_add_n);
			break;
		case R.id.txt_save:
			// Submitting requires the agreement checkbox to be ticked.
			if(agreeCheckBox.isChecked())
				submit();
			else
				showTips("请同意优选商城的免责声明和隐私声明");
			break;
		case R.id.txt_cancel:
			// Cancel leads to the same success screen that a successful type 2 submit opens.
			finish();
			startActivity(new Intent(this, SubmitSuccessActivity.class).putExtra(SubmitSuccessActivity.KEY_ORDER_ID, orderId)
					.putExtra(SubmitSuccessActivity.KEY_ORDER_PRICE, getIntent().getIntExtra("extra_fee", 0)));
			break;
		case R.id.txt_declare:
			intent = new Intent(this, WebActivity.class);
			intent.putExtra("url", "http://api.shop.example/site/mobile/public/disclaimer_idcard.html");
			go(intent);
			break;
		case R.id.actionbar_left_img:
			// Back just closes the screen for types 1 and 3; other types return to MainActivity.
			if(resourceType == 1 || resourceType == 3) 
				finish();
			else
				go(MainActivity.class);
			break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("picPath", picPath);
		outState.putInt("side", side);
	}
}
