/*
 * Converts workouts and programs to and from org.json objects. A workout stores its steps inline
 * as exercise id, reps and rest, while a program stores only an ordered list of workout ids. Each
 * reader returns null rather than build an object with no steps or no workouts.
 */
package app.galvatro.program

import app.galvatro.analysis.ExerciseType
import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON (de)serialisation for workouts and programs.
 */

fun Workout.toJson(): JSONObject = JSONObject().apply {
    put("id", id)
    put("name", name)
    put("description", description)
    put("steps", JSONArray().apply {
        for (s in steps) put(
            JSONObject().put("ex", s.exercise.id)
                .put("reps", s.reps).put("rest", s.restSec)
        )
    })
}

fun workoutFromJson(o: JSONObject): Workout? {
    val arr = o.optJSONArray("steps") ?: return null
    val steps = (0 until arr.length()).mapNotNull { i ->
        val s = arr.getJSONObject(i)
        // Steps with an exercise id that ExerciseType.parse rejects are dropped; the rest of the
        // workout is kept.
        val ex = ExerciseType.parse(s.optString("ex")) ?: return@mapNotNull null
        // Reps default to 10 and are raised to at least 1, so a stored 0 reads back as 1. Rest
        // defaults to 30 and is never negative.
        WorkoutStep(ex, s.optInt("reps", 10).coerceAtLeast(1),
            s.optInt("rest", 30).coerceAtLeast(0))
    }
    if (steps.isEmpty()) return null
    // Only id is required, and getString throws JSONException when it is missing. The other fields
    // fall back to defaults.
    return Workout(o.getString("id"), o.optString("name", "Workout"),
        o.optString("description", ""), steps)
}

fun Program.toJson(): JSONObject = JSONObject().apply {
    put("id", id)
    put("name", name)
    put("description", description)
    put("level", level)
    put("workouts", JSONArray(workoutIds))
}

fun programFromJson(o: JSONObject): Program? {
    val arr = o.optJSONArray("workouts") ?: return null
    val ids = (0 until arr.length()).map { arr.getString(it) }
    if (ids.isEmpty()) return null
    return Program(o.getString("id"), o.optString("name", "Program"),
        o.optString("description", ""), o.optString("level", "Custom"), ids)
}
