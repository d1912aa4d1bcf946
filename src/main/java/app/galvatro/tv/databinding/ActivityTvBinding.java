/*
 * Gives typed access to the views of the activity_tv layout. Both inflate overloads end in bind,
 * which looks up each required child by its resource ID, stops at the first one that is absent,
 * and only when all are found calls the private constructor. So a binding that exists has every
 * field set, and the fields never change after construction. The class holds no other state:
 * getRoot hands back the layout's root, and the public fields reach the views inside it.
 */
package app.galvatro.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.galvatro.tv.DemoView;
import app.galvatro.tv.R;
import app.galvatro.ui.BarChartView;
import app.galvatro.ui.OverlayView;
import app.galvatro.ui.RingView;
import app.galvatro.ui.SignalChartView;
import app.galvatro.ui.StepBarView;

/**
 * Implements the ViewBinding contract, whose only method is getRoot; all other access goes through
 * the public final fields.
 */
public final class ActivityTvBinding implements ViewBinding {
  /**
   * The view that bind searched, cast to FrameLayout in bind, so the layout's root element must be
   * a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView address;

  @NonNull
  public final TextView bestLabel;

  @NonNull
  public final TextView bestValue;

  @NonNull
  public final TextView cue;

  @NonNull
  public final LinearLayout dashboard;

  /**
   * Typed as DemoView, a view class from this app's own package, so the layout must declare that
   * exact class (or a subclass) under this ID.
   */
  @NonNull
  public final DemoView demo;

  @NonNull
  public final TextView exerciseChip;

  @NonNull
  public final TextView goodValue;

  @NonNull
  public final LinearLayout howCard;

  @NonNull
  public final TextView howLabel;

  @NonNull
  public final TextView howName;

  @NonNull
  public final TextView howText;

  @NonNull
  public final TextView liveLabel;

  @NonNull
  public final TextView liveValue;

  @NonNull
  public final LinearLayout nowCard;

  @NonNull
  public final TextView nowDetail;

  @NonNull
  public final TextView nowLabel;

  @NonNull
  public final TextView nowName;

  @NonNull
  public final TextView nowNext;

  @NonNull
  public final TextView phase;

  @NonNull
  public final TextView phoneBadge;

  @NonNull
  public final ImageView qr;

  /**
   * Several fields use view classes from app.galvatro.ui; the declared type here is what bind
   * casts the found view to.
   */
  @NonNull
  public final BarChartView repBars;

  @NonNull
  public final TextView restBadge;

  @NonNull
  public final RingView ring;

  @NonNull
  public final SignalChartView signalChart;

  @NonNull
  public final OverlayView stage;

  @NonNull
  public final LinearLayout statsCard;

  @NonNull
  public final StepBarView stepBar;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final FrameLayout summary;

  @NonNull
  public final TextView summaryFooter;

  @NonNull
  public final TextView summarySub;

  @NonNull
  public final LinearLayout summaryTiles;

  @NonNull
  public final TextView summaryTitle;

  @NonNull
  public final TextView tallies;

  @NonNull
  public final TextView tempoValue;

  @NonNull
  public final TextView timer;

  @NonNull
  public final TextView title;

  @NonNull
  public final LinearLayout waiting;

  @NonNull
  public final TextView waitingSteps;

  @NonNull
  public final TextView waitingTitle;

  /**
   * Private, so bind is the only way to build an instance. Many parameters share the type
   * TextView, so swapping two of them here or in the call inside bind still compiles and silently
   * binds the wrong views; the order must match the call exactly.
   */
  private ActivityTvBinding(@NonNull FrameLayout rootView, @NonNull TextView address,
      @NonNull TextView bestLabel, @NonNull TextView bestValue, @NonNull TextView cue,
      @NonNull LinearLayout dashboard, @NonNull DemoView demo, @NonNull TextView exerciseChip,
      @NonNull TextView goodValue, @NonNull LinearLayout howCard, @NonNull TextView howLabel,
      @NonNull TextView howName, @NonNull TextView howText, @NonNull TextView liveLabel,
      @NonNull TextView liveValue, @NonNull LinearLayout nowCard, @NonNull TextView nowDetail,
      @NonNull TextView nowLabel, @NonNull TextView nowName, @NonNull TextView nowNext,
      @NonNull TextView phase, @NonNull TextView phoneBadge, @NonNull ImageView qr,
      @NonNull BarChartView repBars, @NonNull TextView restBadge, @NonNull RingView ring,
      @NonNull SignalChartView signalChart, @NonNull OverlayView stage,
      @NonNull LinearLayout statsCard, @NonNull StepBarView stepBar, @NonNull TextView subtitle,
      @NonNull FrameLayout summary, @NonNull TextView summaryFooter, @NonNull TextView summarySub,
      @NonNull LinearLayout summaryTiles, @NonNull TextView summaryTitle, @NonNull TextView tallies,
      @NonNull TextView tempoValue, @NonNull TextView timer, @NonNull TextView title,
      @NonNull LinearLayout waiting, @NonNull TextView waitingSteps,
      @NonNull TextView waitingTitle) {
    this.rootView = rootView;
    this.address = address;
    this.bestLabel = bestLabel;
    this.bestValue = bestValue;
    this.cue = cue;
    this.dashboard = dashboard;
    this.demo = demo;
    this.exerciseChip = exerciseChip;
    this.goodValue = goodValue;
    this.howCard = howCard;
    this.howLabel = howLabel;
    this.howName = howName;
    this.howText = howText;
    this.liveLabel = liveLabel;
    this.liveValue = liveValue;
    this.nowCard = nowCard;
    this.nowDetail = nowDetail;
    this.nowLabel = nowLabel;
    this.nowName = nowName;
    this.nowNext = nowNext;
    this.phase = phase;
    this.phoneBadge = phoneBadge;
    this.qr = qr;
    this.repBars = repBars;
    this.restBadge = restBadge;
    this.ring = ring;
    this.signalChart = signalChart;
    this.stage = stage;
    this.statsCard = statsCard;
    this.stepBar = stepBar;
    this.subtitle = subtitle;
    this.summary = summary;
    this.summaryFooter = summaryFooter;
    this.summarySub = summarySub;
    this.summaryTiles = summaryTiles;
    this.summaryTitle = summaryTitle;
    this.tallies = tallies;
    this.tempoValue = tempoValue;
    this.timer = timer;
    this.title = title;
    this.waiting = waiting;
    this.waitingSteps = waitingSteps;
    this.waitingTitle = waitingTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // For a binding made by inflate, this is the freshly inflated layout root, whether or not it
    // was added to a parent.
    return rootView;
  }

  @NonNull
  public static ActivityTvBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes are not resolved into LayoutParams, and nothing
    // is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTvBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout attributes are resolved against it;
    // attachToRoot stays false because inflating with true returns the parent instead of the
    // layout's root, and bind would then search and cast the wrong view.
    View root = inflater.inflate(R.layout.activity_tv, parent, false);
    // attachToParent requires a non-null parent; with a null parent, addView is called on null and
    // throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after the root is added, so if a view is missing and bind throws, the root
    // stays attached to the parent.
    return bind(root);
  }

  /**
   * Works on any view, not only one made by inflate, such as a root inflated elsewhere from the
   * same layout. ViewBindings.findChildViewById searches the children of rootView and not rootView
   * itself, and returns null if rootView is not a ViewGroup, so such a root fails at the first
   * lookup and is reported as address.
   */
  @NonNull
  public static ActivityTvBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    // The labeled block lets every failed lookup jump straight past the return to the single throw
    // at its end. The label and the String local declared after the block share a name legally,
    // since Java keeps labels and variables in separate namespaces.
    missingId: {
      // Lookups run in the same alphabetical order as the fields, and only the first failure is
      // reported: if both qr and timer are missing, the message names qr.
      id = R.id.address;
      // findChildViewById is generic, so the cast to the declared type happens at this assignment;
      // a view with the right ID but a different class throws ClassCastException here instead of
      // the missing-view message.
      TextView address = ViewBindings.findChildViewById(rootView, id);
      if (address == null) {
        break missingId;
      }

      id = R.id.bestLabel;
      TextView bestLabel = ViewBindings.findChildViewById(rootView, id);
      if (bestLabel == null) {
        break missingId;
      }

      id = R.id.bestValue;
      TextView bestValue = ViewBindings.findChildViewById(rootView, id);
      if (bestValue == null) {
        break missingId;
      }

      id = R.id.cue;
      TextView cue = ViewBindings.findChildViewById(rootView, id);
      if (cue == null) {
        break missingId;
      }

      id = R.id.dashboard;
      LinearLayout dashboard = ViewBindings.findChildViewById(rootView, id);
      if (dashboard == null) {
        break missingId;
      }

      id = R.id.demo;
      // Same rule as above: the view found under demo must be a DemoView, or this assignment
      // throws ClassCastException.
      DemoView demo = ViewBindings.findChildViewById(rootView, id);
      if (demo == null) {
        break missingId;
      }

      id = R.id.exerciseChip;
      TextView exerciseChip = ViewBindings.findChildViewById(rootView, id);
      if (exerciseChip == null) {
        break missingId;
      }

      id = R.id.goodValue;
      TextView goodValue = ViewBindings.findChildViewById(rootView, id);
      if (goodValue == null) {
        break missingId;
      }

      id = R.id.howCard;
      LinearLayout howCard = ViewBindings.findChildViewById(rootView, id);
      if (howCard == null) {
        break missingId;
      }

      id = R.id.howLabel;
      TextView howLabel = ViewBindings.findChildViewById(rootView, id);
      if (howLabel == null) {
        break missingId;
      }

      id = R.id.howName;
      TextView howName = ViewBindings.findChildViewById(rootView, id);
      if (howName == null) {
        break missingId;
      }

      id = R.id.howText;
      TextView howText = ViewBindings.findChildViewById(rootView, id);
      if (howText == null) {
        break missingId;
      }

      id = R.id.liveLabel;
      TextView liveLabel = ViewBindings.findChildViewById(rootView, id);
      if (liveLabel == null) {
        break missingId;
      }

      id = R.id.liveValue;
      TextView liveValue = ViewBindings.findChildViewById(rootView, id);
      if (liveValue == null) {
        break missingId;
      }

      id = R.id.nowCard;
      LinearLayout nowCard = ViewBindings.findChildViewById(rootView, id);
      if (nowCard == null) {
        break missingId;
      }

      id = R.id.nowDetail;
      TextView nowDetail = ViewBindings.findChildViewById(rootView, id);
      if (nowDetail == null) {
        break missingId;
      }

      id = R.id.nowLabel;
      TextView nowLabel = ViewBindings.findChildViewById(rootView, id);
      if (nowLabel == null) {
        break missingId;
      }

      id = R.id.nowName;
      TextView nowName = ViewBindings.findChildViewById(rootView, id);
      if (nowName == null) {
        break missingId;
      }

      id = R.id.nowNext;
      TextView nowNext = ViewBindings.findChildViewById(rootView, id);
      if (nowNext == null) {
        break missingId;
      }

      id = R.id.phase;
      TextView phase = ViewBindings.findChildViewById(rootView, id);
      if (phase == null) {
        break missingId;
      }

      id = R.id.phoneBadge;
      TextView phoneBadge = ViewBindings.findChildViewById(rootView, id);
      if (phoneBadge == null) {
        break missingId;
      }

      id = R.id.qr;
      // The view under qr must be an ImageView or a subclass of it.
      ImageView qr = ViewBindings.findChildViewById(rootView, id);
      if (qr == null) {
        break missingId;
      }

      id = R.id.repBars;
      BarChartView repBars = ViewBindings.findChildViewById(rootView, id);
      if (repBars == null) {
        break missingId;
      }

      id = R.id.restBadge;
      TextView restBadge = ViewBindings.findChildViewById(rootView, id);
      if (restBadge == null) {
        break missingId;
      }

      id = R.id.ring;
      RingView ring = ViewBindings.findChildViewById(rootView, id);
      if (ring == null) {
        break missingId;
      }

      id = R.id.signalChart;
      SignalChartView signalChart = ViewBindings.findChildViewById(rootView, id);
      if (signalChart == null) {
        break missingId;
      }

      id = R.id.stage;
      // The view under stage must be an OverlayView; a plain View with this ID would throw
      // ClassCastException here.
      OverlayView stage = ViewBindings.findChildViewById(rootView, id);
      if (stage == null) {
        break missingId;
      }

      id = R.id.statsCard;
      LinearLayout statsCard = ViewBindings.findChildViewById(rootView, id);
      if (statsCard == null) {
        break missingId;
      }

      id = R.id.stepBar;
      StepBarView stepBar = ViewBindings.findChildViewById(rootView, id);
      if (stepBar == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.summary;
      // summary is bound as a FrameLayout, while dashboard, howCard, nowCard, statsCard,
      // summaryTiles and waiting are bound as LinearLayout, so changing a container's type in the
      // layout needs the matching field type here.
      FrameLayout summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      id = R.id.summaryFooter;
      TextView summaryFooter = ViewBindings.findChildViewById(rootView, id);
      if (summaryFooter == null) {
        break missingId;
      }

      id = R.id.summarySub;
      TextView summarySub = ViewBindings.findChildViewById(rootView, id);
      if (summarySub == null) {
        break missingId;
      }

      id = R.id.summaryTiles;
      LinearLayout summaryTiles = ViewBindings.findChildViewById(rootView, id);
      if (summaryTiles == null) {
        break missingId;
      }

      id = R.id.summaryTitle;
      TextView summaryTitle = ViewBindings.findChildViewById(rootView, id);
      if (summaryTitle == null) {
        break missingId;
      }

      id = R.id.tallies;
      TextView tallies = ViewBindings.findChildViewById(rootView, id);
      if (tallies == null) {
        break missingId;
      }

      id = R.id.tempoValue;
      TextView tempoValue = ViewBindings.findChildViewById(rootView, id);
      if (tempoValue == null) {
        break missingId;
      }

      id = R.id.timer;
      TextView timer = ViewBindings.findChildViewById(rootView, id);
      if (timer == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.waiting;
      LinearLayout waiting = ViewBindings.findChildViewById(rootView, id);
      if (waiting == null) {
        break missingId;
      }

      id = R.id.waitingSteps;
      TextView waitingSteps = ViewBindings.findChildViewById(rootView, id);
      if (waitingSteps == null) {
        break missingId;
      }

      id = R.id.waitingTitle;
      TextView waitingTitle = ViewBindings.findChildViewById(rootView, id);
      if (waitingTitle == null) {
        break missingId;
      }

      // Reached only when every lookup returned a view. The root is cast here and not earlier, so
      // a root that contains all the children but is not a FrameLayout passes every lookup and
      // then throws ClassCastException at this line.
      return new ActivityTvBinding((FrameLayout) rootView, address, bestLabel, bestValue, cue,
          dashboard, demo, exerciseChip, goodValue, howCard, howLabel, howName, howText, liveLabel,
          liveValue, nowCard, nowDetail, nowLabel, nowName, nowNext, phase, phoneBadge, qr, repBars,
          restBadge, ring, signalChart, stage, statsCard, stepBar, subtitle, summary, summaryFooter,
          summarySub, summaryTiles, summaryTitle, tallies, tempoValue, timer, title, waiting,
          waitingSteps, waitingTitle);
    }
    // `id` still holds the ID whose lookup failed, because each step assigns `id` before
    // searching. The message names that one resource, for example `app.galvatro.tv:id/qr`.
    // `getResourceName` throws `Resources.NotFoundException` if the ID is unknown to these
    // resources.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is unchecked, so neither bind nor inflate declares it; a caller that
    // wants to recover from a layout missing a view must catch it explicitly.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
