package app.galvatro.program

import app.galvatro.analysis.ExerciseType

data class WorkoutStep(val exercise: ExerciseType, val reps: Int, val restSec: Int)

data class Workout(val id: String, val name: String, val description: String, val steps: List<WorkoutStep>)

data class Program(
    val id: String,
    val name: String,
    val description: String,
    val level: String,
    val workoutIds: List<String>,
)

/** Where a running workout step stands: waiting for its first rep, counting, or resting. */
enum class RunPhase { READY, ACTIVE, REST }
