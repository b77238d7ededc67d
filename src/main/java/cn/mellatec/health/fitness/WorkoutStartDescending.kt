package cn.mellatec.health.fitness

import cn.mellatec.health.data.Workout

/** 运动记录按开始时间从新到旧排序。 */
internal val WorkoutStartDescending = compareByDescending<Workout> { it.start }
