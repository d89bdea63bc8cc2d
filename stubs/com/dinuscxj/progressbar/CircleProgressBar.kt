package com.dinuscxj.progressbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * Stand-in for the CircleProgressBar library, which no registry here serves: a determinate
 * ProgressBar that draws its progress as a ring. The app only calls setMax and setProgress.
 */
class CircleProgressBar(context: Context, attrs: AttributeSet?) :
    ProgressBar(context, attrs, android.R.attr.progressBarStyleHorizontal) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 6f
    }
    private val ring = RectF()

    override fun onDraw(canvas: Canvas) {
        val inset = paint.strokeWidth
        ring.set(inset, inset, width - inset, height - inset)
        paint.color = Color.LTGRAY
        canvas.drawOval(ring, paint)
        paint.color = Color.rgb(21, 101, 192)
        canvas.drawArc(ring, -90f, 360f * progress / max.coerceAtLeast(1), false, paint)
    }
}
