/*
 * Collects an ID card number and photos of the card's front and back, uploads the photos, then
 * submits the number with the photo URLs to the server. Each side keeps a local file in picPaths
 * and a server URL in picUrls, and a side counts as filled when either is set. Saving runs
 * validateAndSubmit, then uploadMissingPics uploads the sides that lack a URL one at a time, and
 * each UPLOAD reply in updateUI starts the next upload or submitIdInfo. The history request sent
 * at start fills a popup of earlier numbers, and a matching entry supplies stored URLs through
 * showMatchedId. Photo state goes through onSaveInstanceState so it survives the activity being
 * recreated while the camera runs.
 */
package com.valvarel.ui.mine;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.valvarel.R;
import com.valvarel.model.IDNumber;
import com.valvarel.model.result.FindUserIDResult;
import com.valvarel.model.result.UploadResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.common.WebActivity;
import com.valvarel.ui.main.MainActivity;
import com.valvarel.ui.purchase.SubmitSuccessActivity;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.BitmapUtils;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.FileUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.network.ApiClient;
import com.valvarel.util.network.HostSet;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * C: 绑定身份证信息界面
 */
public class BindingIdActivity extends BaseActivity
{
    /**
     * Read from extra_resource_type, it decides the texts, which buttons show, where back goes and
     * what happens after a successful submit; modes 1 and 2 are also handled below.
     */
    private int resourceType; //由哪个界面进入绑定身份证信息界面，3：完善身份证信息，4：新增身份证信息
    private String idNumber; //身份证号

    private EditText idEdit;
    private CheckBox agreeBox;
    private ImageView moreButton, frontImage, backImage, delLeftImage, delRightImage;

    /**
     * Index 0 is the front and 1 is the back; filled by upload replies or a history match and sent
     * as a_pic and b_pic.
     */
    private String[] picUrls = new String[2];
    /**
     * Set by createCaptureIntent before the camera starts; used as the result when the camera
     * reply carries no data Uri.
     */
    private String picPath; //照片路径
    private int picSide; //照片面 0：正面，1：反面
    /**
     * A local file whose matching picUrls slot is empty still has to be uploaded before
     * submitting.
     */
    private String[] picPaths = new String[2];

    /**
     * Stays null until a successful FIND_USER_ID_INFO reply.
     */
    private List<IDNumber> idNumberList; //历史身份证号码
    private ListPopupWindow idNumberPopup;

    /**
     * updateUI reads this to know which slot the returned upload url belongs to.
     */
    private int uploadIndex; //当前上传的图片下标

    /**
     * -1 means no order; submitIdInfo adds order_id only when it differs from -1.
     */
    private int orderId = -1;

    private TextView saveText, cancelText;

    @Override
    protected void mainCode(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_binding_id);
        setTitle("绑定身份信息");

        getLeftImg().setOnClickListener(this);
        findViewById(R.id.txt_declare).setOnClickListener(this);
        idEdit = (EditText) findViewById(R.id.edit_id);
        agreeBox = (CheckBox) findViewById(R.id.checkbox);
        agreeBox.setText(String.format("我接手%s的", getString(R.string.app_name)));
        moreButton = (ImageView) findViewById(R.id.image_more_id);
        moreButton.setOnClickListener(this);
        (frontImage = (ImageView) findViewById(R.id.image_id_zheng)).setOnClickListener(this);
        (backImage = (ImageView) findViewById(R.id.image_id_fan)).setOnClickListener(this);
        (delLeftImage = (ImageView) findViewById(R.id.image_del_left)).setOnClickListener(this);
        (delRightImage = (ImageView) findViewById(R.id.image_del_right)).setOnClickListener(this);
        (saveText = (TextView) findViewById(R.id.txt_save)).setOnClickListener(this);
        (cancelText = (TextView) findViewById(R.id.txt_cancel)).setOnClickListener(this);

        //恢复照片临时路径
        if (savedInstanceState != null)
        {
            // Restoring picPath and picSide lets a camera result that arrives after recreation
            // land in the right slot and file.
            String mPhoto = savedInstanceState.getString("picPath");
            if (!TextUtils.isEmpty(mPhoto))
                picPath = mPhoto;
            picSide = savedInstanceState.getInt("picSide", 0);
            if (savedInstanceState.getStringArray("picPaths") != null)
                picPaths = savedInstanceState.getStringArray("picPaths");
            if (savedInstanceState.getStringArray("picUrls") != null)
                picUrls = savedInstanceState.getStringArray("picUrls");
            //恢复已选照片的预览
            for (int side = 0; side < 2; side++)
            {
                // A local file wins over a URL and is wrapped with the file scheme for
                // ImageLoader; for example a picked front photo with picUrls[0] null shows the
                // local file.
                String shown = !TextUtils.isEmpty(picPaths[side]) ? ImageDownloader.Scheme.FILE.wrap(picPaths[side]) : picUrls[side];
                // A side with neither a file nor a URL keeps its empty placeholder.
                if (TextUtils.isEmpty(shown))
                    continue;
                (side == 0 ? frontImage : backImage).setBackgroundResource(R.drawable.card_add2_n);
                (side == 0 ? delLeftImage : delRightImage).setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(shown, side == 0 ? frontImage : backImage, ViewUtils.defaultOptions);
            }
        }

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("extra_id_number"))
        {
            idNumber = intent.getStringExtra("extra_id_number");
            idEdit.setText(idNumber);
        }

        // The default 1 applies only when the key is present; without the key resourceType stays 0
        // and none of the mode branches below match.
        if (intent != null && intent.hasExtra("extra_resource_type"))
            resourceType = intent.getIntExtra("extra_resource_type", 1);

        orderId = intent.getIntExtra("extra_order_id", -1);
        if (resourceType == 1)
        {
            findViewById(R.id.txt_3).setVisibility(View.GONE);
            saveText.setText("保存");
            saveText.setBackgroundResource(R.drawable.button_bg);
            cancelText.setVisibility(View.GONE);
        }
        else if (resourceType == 2)
        {
            ((TextView) findViewById(R.id.txt_1)).setText("请为您购买的直邮商品补全身份证信息");
            findViewById(R.id.txt_2).setVisibility(View.GONE);
        }
        else if (resourceType == 3 || resourceType == 4)
        {
            //完善身份证信息
            ((TextView) findViewById(R.id.txt_1)).setText("请完善身份证信息");
            findViewById(R.id.txt_2).setVisibility(View.GONE);
            saveText.setText("保存");
            saveText.setBackgroundResource(R.drawable.button_bg);
            cancelText.setVisibility(View.GONE);
            if (resourceType == 4)
                setTitle("新增身份证信息");
        }

        //获取用户历史绑定的身份证信息
        ApiClient.getInstance(this).sendRequest(HostSet.FIND_USER_ID_INFO, FindUserIDResult.class, this, new Object[]{new EasyMap()});

        // In mode 3 the number comes from extra_id_number and cannot be edited.
        if (resourceType == 3)
            idEdit.setEnabled(false);
    }

    /**
     * Returns null after a toast when external storage is not mounted, otherwise a camera intent
     * writing to a new file; as a side effect it sets picPath.
     */
    private Intent createCaptureIntent()
    {
        if (!CommonUtils.isExternalStorageMounted())
        {
            String notMounted = getResources().getString(R.string.sd_card_does_not_exist);
            Toast.makeText(getApplicationContext(), notMounted, Toast.LENGTH_SHORT).show();
            return null;
        }
        // User id followed by current milliseconds, e.g. user 12 at 5000 gives 125000.jpg, so each
        // capture gets a fresh file.
        final String newPhotoFileName = getCurrentUser().getId() + System.currentTimeMillis() + ".jpg";
        final String dirPath = FileUtils.getExternalStoragePath();
        picPath = dirPath + "/.com.first/" + newPhotoFileName;
        File newFile = new File(picPath);
        // Creates the directory so the camera app has somewhere to write the output file.
        if (!newFile.getParentFile().exists())
            newFile.getParentFile().mkdirs();
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(newFile));
    }

    private Intent createPickIntent()
    {
        Intent intent;
        // Below API 19 any image provider is offered through GET_CONTENT; from 19 the picker
        // targets MediaStore external images.
        if (Build.VERSION.SDK_INT < 19)
        {
            // Use GET_CONTENT to pick pictures
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        }
        else
        {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 291:
                // A data Uri means a gallery pick, resolved to a file path; no Uri means the
                // camera wrote to picPath.
                if (resultCode == RESULT_OK)
                {
                    String finalPhotoPath;
                    if (data != null && data.getData() != null)
                    {
                        finalPhotoPath = FileUtils.getFilePath(this, data.getData());
                    }
                    else
                    {
                        finalPhotoPath = picPath;
                    }
                    picPaths[picSide] = finalPhotoPath;
                    // Clearing the URL makes uploadMissingPics upload this newly chosen photo
                    // instead of reusing an older server copy.
                    picUrls[picSide] = null;
                    (picSide == 0 ? frontImage : backImage).setBackgroundResource(R.drawable.card_add2_n);
                    (picSide == 0 ? delLeftImage : delRightImage).setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(finalPhotoPath), picSide == 0 ? frontImage : backImage, ViewUtils.defaultOptions);
                }
                break;
        }
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        switch (v.getId())
        {
            case R.id.txt_declare:
                Intent i = new Intent(this, WebActivity.class);
                i.putExtra("url", "http://api.app.example/link-site/mobile/public/disclaimer_idcard.html");
                go(i);
                break;

            case R.id.image_more_id: //历史
                // idNumberPopup is created in updateUI when the history reply arrives.
                idNumberPopup.show();
                break;

            case R.id.actionbar_left_img:
                // Modes 1 and 3 return to the caller; every other mode goes to MainActivity.
                if (resourceType == 1 || resourceType == 3)
                    this.finish();
                else
                    this.go(MainActivity.class);
                break;

            case R.id.image_id_zheng:
                picSide = 0;
                // The chooser wraps the camera intent and adds the pick intent as EXTRA_INTENT, so
                // both camera and gallery replies come back under 291 with picSide already set.
                Intent frontIntent = createCaptureIntent();
                Intent frontChooserIntent = CommonUtils.createChooserIntent(frontIntent);
                frontChooserIntent.putExtra(Intent.EXTRA_INTENT, createPickIntent());
                startActivityForResult(frontChooserIntent, 291);
                break;

            case R.id.image_id_fan:
                picSide = 1;
                Intent backIntent = createCaptureIntent();
                Intent backChooserIntent = CommonUtils.createChooserIntent(backIntent);
                backChooserIntent.putExtra(Intent.EXTRA_INTENT, createPickIntent());
                startActivityForResult(backChooserIntent, 291);
                break;

            case R.id.image_del_left:
                // Both the file and the URL are cleared so validation treats this side as missing.
                delLeftImage.setVisibility(View.INVISIBLE);
                picPaths[0] = null;
                picUrls[0] = null;
                frontImage.setImageBitmap(null);
                frontImage.setBackgroundResource(R.drawable.card_add_n);
                break;

            case R.id.image_del_right:
                delRightImage.setVisibility(View.INVISIBLE);
                picPaths[1] = null;
                picUrls[1] = null;
                backImage.setImageBitmap(null);
                backImage.setBackgroundResource(R.drawable.card_add_n);
                break;

            case R.id.txt_save:
                // Nothing is checked or sent until the agreement box is ticked.
                if (agreeBox.isChecked())
                    validateAndSubmit();
                else
                    showTips(String.format("请同意%s的免责声明和隐私声明", getString(R.string.app_name)));
                break;

            case R.id.txt_cancel:
                // Skips binding and opens the success screen with the order id and extra_fee,
                // defaulting to 0.
                finish();
                startActivity(new Intent(this, SubmitSuccessActivity.class)
                        .putExtra(SubmitSuccessActivity.EXTRA_ORDER_ID, orderId)
                        .putExtra(SubmitSuccessActivity.EXTRA_ORDER_PRICE, getIntent().getIntExtra("extra_fee", 0)));
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("picPath", picPath);
        outState.putInt("picSide", picSide);
        outState.putStringArray("picPaths", picPaths);
        outState.putStringArray("picUrls", picUrls);
    }

    /**
     * Checks in order: number not empty, number valid per CommonUtils.isValidIdCard, both sides
     * having a file or URL; the first failure is shown as a tip.
     */
    private void validateAndSubmit()
    {
        String tips = null;
        String id = idEdit.getText().toString().trim();
        if (TextUtils.isEmpty(id))
        {
            tips = "请输入身份证号码";
        }
        else if (!com.valvarel.util.CommonUtils.isValidIdCard(id))
        {
            tips = "请输入正确的身份证号";
        }
        else if ((TextUtils.isEmpty(picPaths[0]) && TextUtils.isEmpty(picUrls[0])) || (TextUtils.isEmpty(picPaths[1]) && TextUtils.isEmpty(picUrls[1])))
        {
            tips = "请上传完整的身份证照片";
        }
        else
        {
            // The progress stays up until updateUI dismisses it on an upload failure or the submit
            // reply.
            showProgress(-1);
            uploadMissingPics();
            return;
        }
        showTips(tips);
    }

    private void uploadPic(int index)
    {
        EasyMap params = new EasyMap();
        params.put("contenttype", "image/jpeg");
        params.put("type", "pic");
        // The photo is decoded down to roughly 1024 by 1024 bounds, re-encoded as JPEG and sent
        // Base64 in the stream field.
        params.put("stream", Base64.encodeToString(BitmapUtils.toJpegBytes(BitmapUtils.decodeSampledBitmap(picPaths[index], 1024.0F, 1024.0F)), Base64.DEFAULT));
        params.put("mobile", getCurrentUser().getMobile());
        ApiClient.getInstance(this).sendRequest(HostSet.UPLOAD, UploadResult.class, this, new Object[]{params});
    }

    private void uploadMissingPics()
    {
        // When both sides already have URLs, such as after a history match, nothing is uploaded.
        if (!TextUtils.isEmpty(picUrls[0]) && !TextUtils.isEmpty(picUrls[1]))
        {
            submitIdInfo();
            return;
        }
        // Starts at the first side without a URL; e.g. with a history front URL and a newly picked
        // back, only index 1 is uploaded.
        uploadIndex = TextUtils.isEmpty(picUrls[0]) ? 0 : 1;
        uploadPic(uploadIndex);
    }

    private void submitIdInfo()
    {
        String id = idEdit.getText().toString().trim();

        // The trimmed number is sent, so surrounding spaces in the field never reach the server.
        EasyMap params = EasyMap.call().chainPut("id_card_num", id).chainPut("a_pic", picUrls[0]).chainPut("b_pic", picUrls[1]);

        if (orderId != -1)
            params.chainPut("order_id", orderId);

        ApiClient.getInstance(this).sendRequest(HostSet.MODIFY_USER_ID_INFO_FOR_PAYMENT, EasyMap.class, this, new Object[]{params});
    }

    private void showMatchedId()
    {
        if (idNumberList != null && idNumberList.size() > 0)
        {
            // Modes 3 and 4 never show the history button.
            if (resourceType != 3 && resourceType != 4)
                moreButton.setVisibility(View.VISIBLE);
            String formId = idEdit.getText().toString().trim();
            for (IDNumber number : idNumberList)
            {
                // Case-insensitive, so a number typed with a lower-case x matches one stored with
                // X.
                if (number.idCardNum.equalsIgnoreCase(formId))
                {
                    // The stored URLs replace the current ones; picPaths stay as they are, but
                    // with both URLs set uploadMissingPics uploads nothing.
                    picUrls[0] = number.aPic;
                    picUrls[1] = number.bPic;
                    delLeftImage.setVisibility(View.VISIBLE);
                    delRightImage.setVisibility(View.VISIBLE);
                    frontImage.setBackgroundResource(R.drawable.card_add2_n);
                    backImage.setBackgroundResource(R.drawable.card_add2_n);
                    ImageLoader.getInstance().displayImage(number.aPic, frontImage, ViewUtils.defaultOptions);
                    ImageLoader.getInstance().displayImage(number.bPic, backImage, ViewUtils.defaultOptions);
                    break;
                }
            }
        }
        else
        {
            moreButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateUI(Object result, int resultId, int type)
    {
        // type 1 means success with a typed result object; any other type carries an error message
        // string.
        if (resultId == HostSet.UPLOAD.getCode())
        {
            if (1 == type)
            {
                UploadResult uploadResult = (UploadResult) result;
                // After the front uploads, the back is uploaded only if it still has no URL,
                // otherwise the submit goes out straight away.
                if (uploadIndex == 0)
                {
                    picUrls[0] = uploadResult.url;
                    ++uploadIndex;
                    if (TextUtils.isEmpty(picUrls[1]))
                        uploadPic(uploadIndex);
                    else
                        submitIdInfo();
                }
                else
                {
                    picUrls[1] = uploadResult.url;
                    submitIdInfo();
                }
            }
            else
            {
                dismissProgress();
                showTips((String) result);
            }
        }
        if (resultId == HostSet.MODIFY_USER_ID_INFO_FOR_PAYMENT.getCode())
        {
            // The progress from validateAndSubmit is dismissed here on both outcomes.
            dismissProgress();
            if (1 == type)
            {
                // Mode 2 opens the success screen, mode 4 returns the new entry under id_number,
                // other modes return plain RESULT_OK; all of them finish.
                if (resourceType == 2)
                    startActivity(new Intent(this, SubmitSuccessActivity.class)
                            .putExtra(SubmitSuccessActivity.EXTRA_ORDER_ID, orderId)
                            .putExtra(SubmitSuccessActivity.EXTRA_ORDER_PRICE, getIntent().getIntExtra("extra_fee", 0)));
                else if (resourceType == 4)
                {
                    showTips("添加身份证信息成功");
                    Intent data = new Intent();
                    IDNumber idNumber = new IDNumber();
                    idNumber.idCardNum = idEdit.getText().toString().trim();
                    idNumber.aPic = picUrls[0];
                    idNumber.bPic = picUrls[1];
                    data.putExtra("id_number", idNumber);
                    setResult(RESULT_OK, data);
                }
                else
                {
                    showTips("更新身份证信息成功");
                    setResult(RESULT_OK);
                }
                finish();
            }
            else
            {
                showTips("上传身份证信息失败");
            }
        }

        if (HostSet.FIND_USER_ID_INFO.getCode() == resultId && 1 == type)
        {
            idNumberList = ((FindUserIDResult) result).idNumberList;
            idNumberPopup = new ListPopupWindow(this);
            idNumberPopup.setAnchorView(idEdit);
            // Labels are added in list order, so a popup position indexes idNumberList directly.
            List<String> numberContainer = new ArrayList<String>();
            for (IDNumber number : idNumberList)
                numberContainer.add(number.idCardNum);
            idNumberPopup.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, numberContainer));
            idNumberPopup.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    idNumberPopup.dismiss();
                    idEdit.setText(idNumberList.get(position).idCardNum);
                    showMatchedId();
                }
            });

            // Prefills the first history number only when the field is empty and the mode is
            // neither 3 nor 4, then tries to load its photos.
            if (resourceType != 4 && resourceType != 3 && idEdit.getText().toString().trim().isEmpty() && idNumberList != null && idNumberList.size() > 0)
                idEdit.setText(idNumberList.get(0).idCardNum);
            showMatchedId();
        }
    }
}
