package com.tencent.qcloud.presentation.viewfeatures;

/**
 * MVP中视图的公共接口
 */
public interface MvpView {
}
