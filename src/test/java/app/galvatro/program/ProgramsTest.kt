/*
 * Round-trips Workout and Program through JSON and pins the parsing rules. Steps store their
 * exercise in lower case, missing fields get defaults, and unusable steps are dropped. A workout
 * or program left with nothing to run parses as null.
 */
package app.galvatro.program

import app.galvatro.analysis.ExerciseType.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test

class ProgramsTest {
    private fun w(s: String) = workoutFromJson(JSONObject(s))
    private fun p(s: String) = programFromJson(JSONObject(s))

    @Test fun workoutAndProgramRoundTrip() {
        val wk = Workout("w1", "Legs", "Easy", listOf(WorkoutStep(SQUAT, 12, 45), WorkoutStep(CALF_RAISE, 1, 0)))
        assertEquals("squat", wk.toJson().getJSONArray("steps").getJSONObject(0).getString("ex"))
        assertEquals(wk, workoutFromJson(JSONObject(wk.toJson().toString())))
        val pr = Program("p1", "Start", "Two weeks", "Beginner", listOf("w1", "w2", "w1"))
        assertEquals(pr, programFromJson(JSONObject(pr.toJson().toString())))
    }

    @Test fun defaultsClampsDropsAndNulls() {
        assertEquals(Workout("w", "Workout", "", listOf(WorkoutStep(SQUAT, 10, 30), WorkoutStep(CALF_RAISE, 1, 0))),
            w("""{"id":"w","steps":[{"ex":"lunge"},{"ex":"SQUAT"},{"ex":"squat"},{"ex":"calf_raise","reps":0,"rest":-5}]}"""))
        for (s in listOf("""{"id":"w"}""", """{"id":"w","steps":[]}""", """{"id":"w","steps":[{"ex":"x"}]}""")) assertNull(s, w(s))
        // A missing name, description and level default to "Program", "" and "Custom".
        assertEquals(Program("p", "Program", "", "Custom", listOf("a")), p("""{"id":"p","workouts":["a"]}"""))
        assertNull(p("""{"id":"p"}"""))
        assertNull(p("""{"id":"p","workouts":[]}"""))
    }
}
