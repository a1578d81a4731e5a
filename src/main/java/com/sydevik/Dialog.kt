/*
 * Builds a Swing window listing each image issue as a table row with a tick box in the first
 * column, above a tip label and below which sits a confirm button. Both ways of closing read the
 * ticks from the same table model and call onClose with whether every row is ticked. With no
 * issues there are no rows, so the callback gets true.
 */
package com.sydevik

import com.sydevik.imagechecker.Arguments
import com.sydevik.imagechecker.ImageChecker
import java.awt.BorderLayout
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.table.DefaultTableModel

/**
 * 展示待优化图片列表，每项需勾选确认
 * @param onClose 窗口关闭时回调一次，参数为是否全部勾选
 * */
fun showDialog(
    arguments: Arguments,
    images: List<ImageChecker.Issue>,
    title: String,
    onClose: (isAllChecked: Boolean) -> Unit
) {
    val model = object : DefaultTableModel(arrayOf<Any>("已处理", "路径", "尺寸", "大小", "原因"), 0) {
        // Declaring column 0 as Boolean makes JTable draw and edit it as a check box, so a tick is
        // stored as true rather than as text.
        override fun getColumnClass(columnIndex: Int) = if (columnIndex == 0) java.lang.Boolean::class.java else String::class.java

        // Only the tick column can be edited; the path, size and reason cells are read-only.
        override fun isCellEditable(row: Int, column: Int) = column == 0
    }
    images.forEach {
        model.addRow(arrayOf(false, it.getSimplePath(), it.getDimensionText(), it.getFileSizeText(), it.reason))
    }
    val frame = JFrame(title)
    // The button disposes the window without a windowClosing event, so the callback runs once.
    val close = {
        frame.dispose()
        onClose((0 until model.rowCount).all { model.getValueAt(it, 0) == true })
    }
    frame.addWindowListener(object : WindowAdapter() {
        override fun windowClosing(e: WindowEvent) = close()
    })
    frame.add(JLabel(arguments.getTipText()), BorderLayout.NORTH)
    frame.add(JScrollPane(JTable(model)), BorderLayout.CENTER)
    frame.add(JButton("确认").apply { addActionListener { close() } }, BorderLayout.SOUTH)
    frame.pack()
    frame.setLocationRelativeTo(null)
    frame.isVisible = true
}
