/*
 * Orders workouts latest start first, because the arguments are compared swapped.
 */
package cn.mellatec.health.today

import cn.mellatec.health.data.Workout

import java.util.Comparator

class WorkoutStartComparator : Comparator<Workout> {
    override fun compare(a: Workout, b: Workout): Int = compareValues(b.start, a.start)
}
