/*
 * Routes all child-view pushes and tag lookups through parentController, which must be assigned
 * before either call.
 */
package com.cyvotec.naonotp.main

import com.cyvotec.naonotp.components.BaseFragment

/**
 * 메인화면을 기준으로 자식화면 호출과 TAG 조회를 관리하는 클래스
 */
object MainViewRouter {
    lateinit var parentController: NAMainViewConroller

    @JvmStatic
    fun pushView(naView: BaseFragment) {
        parentController.addChildView(naView)
    }

    @JvmStatic
    fun <T> findViewByTag(tag: String): T? {
        // The cast is unchecked, so a wrong T fails later, where the caller uses the result.
        val childView = parentController.findChildView(tag)
        @Suppress("UNCHECKED_CAST")
        return childView as T?
    }
}
