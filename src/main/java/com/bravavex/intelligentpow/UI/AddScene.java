/*
 * Shows the three scene types in a list and opens the editor for the chosen one. initList builds
 * one row map per entry of the parallel static arrays, and the click handler maps the row position
 * to an action.
 */
package com.bravavex.intelligentpow.UI;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.tools.LogUtil;
import com.bravavex.intelligentpow.tools.MyToolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddScene extends AppCompatActivity{

	private MyToolbar myToolbar;
	private SimpleAdapter scenetypeadapter;
	private ListView mlistview;
	private List<Map<String,Object>> list;
	private Map<String,Object> map;
	
	/**
	 * key, detail, sel and iconId are read at the same index. initList loops over key.length, so
	 * the other arrays need at least as many entries.
	 */
	private static String[] key = new String[]{"定时启动场景","点击启动场景","条件启动场景"};
	private static String[] detail = new String[]{"定时执行您预定的所有动作","点击执行您预定的所有动作",
			"通过一段时间内设备状态变化来执行预定动作",};
	private static String[] sel = new String[]{">",">",">"};
	private static int[] iconId = new int[]{R.drawable.icon_scene_addtime,R.drawable.icon_scene_addclick,
			R.drawable.icon_scene_addcondition};
	
	private Intent intent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addscene);
		initViews();
		initList();
	}
	
	private void initViews(){
		myToolbar = new MyToolbar(this);
		myToolbar.getTitle().setText("选择场景类型");
		myToolbar.getBack().setBackgroundResource(R.drawable.icon_back);
		myToolbar.getBack().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				
			}
		});
		mlistview = (ListView) findViewById(R.id.scenetypelistview);
	}

	private void initList(){
		list = new ArrayList<Map<String,Object>>();
		for(int i = 0;i<key.length;i++){
		map = new HashMap<String,Object>();
		map.put("icon", iconId[i]);
		map.put("key", key[i]);
		map.put("detail", detail[i]);
		map.put("sel", sel[i]);
		list.add(map);
		}
		// Each map key fills the view id at the same position in the second array; for example,
		// "detail" goes to R.id.detail.
		scenetypeadapter = new SimpleAdapter(this, list,
                R.layout.adp_scenetype, new String[] {"icon","key","detail","sel"}, new int[] {R.id.icon,R.id.key,R.id.detail,R.id.sel}) {
   
        };
		mlistview.setAdapter(scenetypeadapter);
		mlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions follow the array order: 0 opens SceneTime, while 1 and 2 only write a
				// log line.
				switch (position) {
				case 0:
					intent = new Intent(AddScene.this,SceneTime.class);
					startActivity(intent);
					break;
				case 1:
					LogUtil.v("Bravavex","点击");
					break;
				case 2:
					LogUtil.v("Bravavex","条件");
					break;
				}
			}
		});
	}

}
