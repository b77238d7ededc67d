/*
 * Sorts task items by ascending order value, smallest value first.
 */
package cn.mellatec.health.today

import cn.mellatec.health.data.TaskItem

import java.util.Comparator

class TaskItemOrderComparator : Comparator<TaskItem> {
    override fun compare(a: TaskItem, b: TaskItem): Int = compareValues(a.order, b.order)
}
