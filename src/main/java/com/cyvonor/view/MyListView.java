/*
 * Adds pull-to-refresh to a ListView. init inflates a header and a footer, hides each with
 * negative top padding equal to its measured height, and registers the list as its own touch
 * listener. onTouch turns a downward drag at the top of the list into header padding and moves
 * pull_current_state between pull, release and refreshing. updateHeaderState applies the text,
 * padding and callback for each state. Once refreshing, the header stays open until
 * setPullDownFinish is called.
 */
package com.cyvonor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;

public class MyListView extends ListView implements View.OnTouchListener {
	// 定义下拉刷新的接口
	public interface IPullDownRefreshService {
		// 定义下拉的方法
		public void onPullDownRefresh();

		public void onLoadMore();// 加载更多的方法
	}

	// 定义变量
	private View viewHeader;
	private TextView header_text;
	private TextView footer_text;
	private ProgressBar footer_progress;
	private View viewFooter;
	private int downY;// 表示按下的y轴坐标
	private int moveY;// 表示移动的y轴坐标
	private int diffY;// 移动和按下坐标的差值
	/**
	 * Header top padding for the current drag. It is -heightHeader when hidden, 0 when fully
	 * shown, and above 0 when pulled past the header's height.
	 */
	private int paddY;// header相对于Y轴布局的大小
	private int heightHeader;// 头布局的高度
	private int heightFooter;// 尾部布局的高度

	// 定义变量，用来获取下拉刷新的接口实现类的对象
	public IPullDownRefreshService iPullDownRefreshService;

	// 定义下拉刷新的变量，用来表示下拉刷新的各中状态
	private final int PULL_REFRESH_STATE = 0;// 下拉刷新
	private final int PULL_REFRESH_RELEASE = 1;// 松开刷新
	private final int PULL_REFRESHING = 2;// 正在刷新
	/**
	 * Holds one of the three PULL_ values. onTouch and updateHeaderState read and change it, and
	 * setPullDownFinish resets it.
	 */
	private int pull_current_state = PULL_REFRESH_STATE;// 初始化为下拉

	// 定义上啦加载更多的变量，用来表示加载更多时的各种状态
	private final int MORE_LOAD_STATE = 10;
	private final int MORE_LOADING = 11;
	private final int MORE_NO = 12;
	private int more_current_state = MORE_LOAD_STATE;
	

	public MyListView(Context context) {
		this(context, null);
	}

	public MyListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void init(Context context) {
		// 添加头部布局
		viewHeader = View.inflate(context, R.layout.list_view_header, null);
		// measure(0, 0) passes UNSPECIFIED specs, so the inflated header reports its natural
		// height before it is attached.
		viewHeader.measure(0, 0);
		heightHeader = viewHeader.getMeasuredHeight();
		header_text = viewHeader.findViewById(R.id.header_text);
		// 刚开始时让它不显示
		viewHeader.setPadding(0, -heightHeader, 0, 0);
		addHeaderView(viewHeader);

		// 添加尾部布局
		viewFooter = View.inflate(context, R.layout.list_view_footer, null);
		viewFooter.measure(0, 0);
		footer_text = viewFooter.findViewById(R.id.footer_text);
		footer_progress = viewFooter.findViewById(R.id.footer_prggress);
		heightFooter = viewFooter.getMeasuredHeight();
		viewFooter.setPadding(0, -heightFooter, 0, 0);
		addFooterView(viewFooter);
		// The list listens to its own touches. Returning false from onTouch lets ListView scroll
		// normally.
		setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// downY is only set on ACTION_DOWN, so every later move measures its distance from
			// that press.
			downY = (int) event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			moveY = (int) event.getY();
			diffY = moveY - downY;
			// paddY(头布局的Y轴坐标):需要改变头布局的坐标顶部初始位置负的头布局的高带Y就拿负的头布局的高加从上往下拖的大小
			paddY = -heightHeader +diffY/ 3;

			// 开始对下拉刷新的各种状态于逻辑判断
			if(pull_current_state==PULL_REFRESHING){
				// While refreshing, drags are not tracked and the move falls through to normal
				// list scrolling.
				break;
			}
			// The header moves only on a downward drag while position 0, the header itself, is the
			// first visible row. Otherwise the event goes to the list.
			if(getFirstVisiblePosition()==0&&diffY>0){
			// The padding grows by a third of the drag. With a 150 px header, a 450 px pull gives
			// -150 + 150 = 0, so any pull beyond 450 px switches to release.
			if(paddY > 0 && pull_current_state != PULL_REFRESH_RELEASE){
				//改变当前状态为释放刷新
				pull_current_state=PULL_REFRESH_RELEASE;
				updateHeaderState();
			}else if(paddY < 0 && pull_current_state != PULL_REFRESH_STATE){
				
				//改变状态为下拉刷新
				pull_current_state=PULL_REFRESH_STATE;
				header_text.setText("开始刷新");
				updateHeaderState();
			}
			viewHeader.setPadding(0, paddY, 0, 0);

			// Consuming the move stops the list from scrolling while the header is being pulled.
			return true;
			}
			break;
		case MotionEvent.ACTION_UP://up表示松手
			// If released short of the threshold, the header is hidden again. If released past it,
			// refreshing starts and the listener is called.
			if(pull_current_state==PULL_REFRESH_STATE){
				//没有拉到刷新的距离就松手，把header隐藏回去
				updateHeaderState();
			}else if(pull_current_state==PULL_REFRESH_RELEASE){
				//改变状态为刷新中
				pull_current_state=PULL_REFRESHING;
				updateHeaderState();
			};
			break;

		}
		return false;
	}
	/**
	 * Applies the header text and padding for pull_current_state, so callers must set the state
	 * first. In the release state the padding is left where onTouch put it.
	 */
	public void updateHeaderState(){
		switch(pull_current_state){
		case PULL_REFRESH_STATE:
			header_text.setText("开始刷新");
			viewHeader.setPadding(0, -heightHeader, 0, 0);
			break;
		case PULL_REFRESH_RELEASE:
			
			header_text.setText("释放刷新");
			break;
		case PULL_REFRESHING:
			header_text.setText("刷新中");
			
			//刷新中的时候让头部完全显示出来
			viewHeader.setPadding(0, 0, 0, 0);
			//刷新的时候调下拉刷新
			if(iPullDownRefreshService!=null){
			// The callback runs only on the switch into refreshing. Without a listener, the header
			// stays open until setPullDownFinish is called.
			iPullDownRefreshService.onPullDownRefresh();
			}
			break;
		}
	}
	
	/**
	 * @category 设置刷新完毕后隐藏header
	 */
	public void setPullDownFinish(){
		// Resetting the state lets the next drag start a new refresh cycle. Until it is reset,
		// onTouch ignores every move.
		pull_current_state = PULL_REFRESH_STATE;
		viewHeader.setPadding(0, -heightHeader, 0, 0);
	}
	/**
	 * Only one listener is kept: a later call replaces it, and passing null turns the callback
	 * off.
	 */
	public void setOnRefreshListener(IPullDownRefreshService iPullDownRefreshService){
		this.iPullDownRefreshService=iPullDownRefreshService;
	}
}
