/*
 * Keeps a de-duplicated, sorted list of the folios the library shows, and signals whenever that
 * list changes. The constructor subscribes to the library model's changed signal. When the current
 * state-changing operation becomes a LibraryUpdate or SignOut, its work-done signal triggers
 * updateDisplayableFolios, but only if it finished without a throwable. That method runs on the
 * background executor. It copies the model's folios, drops the ones not to be shown, keeps one
 * rendition per issue key through compareFolioRenditions and sorts with _folioComparator. Only if
 * the result differs does it replace _displayableFolios and dispatch _changedSignal.
 */
package com.calviza.filliboyakatalog.library.model;

import com.google.common.base.Strings;
import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.configuration.SettingsService;
import com.calviza.filliboyakatalog.foliomodel.Dimension;
import com.calviza.filliboyakatalog.foliomodel.SupportedOrientations;
import com.calviza.filliboyakatalog.foliomodel.TargetDimension;
import com.calviza.filliboyakatalog.library.operation.FolioArchive;
import com.calviza.filliboyakatalog.library.operation.FolioDownload;
import com.calviza.filliboyakatalog.library.operation.FolioDownloadProgress;
import com.calviza.filliboyakatalog.library.operation.LibraryUpdate;
import com.calviza.filliboyakatalog.library.operation.SignOut;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.model.Orientation;
import com.calviza.filliboyakatalog.model.PropertyChange;
import com.calviza.filliboyakatalog.signal.Signal.Handler;
import com.calviza.filliboyakatalog.signal.SignalFactory;
import com.calviza.filliboyakatalog.utils.DeviceUtils;
import com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor;
import com.calviza.filliboyakatalog.utils.operation.Operation;
import com.calviza.filliboyakatalog.utils.operation.OperationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LibraryViewModel {
  @Inject BackgroundExecutor _executor;
  @Inject LibraryModel _libraryModel;
  @Inject DeviceUtils _deviceUtils;
  @Inject SettingsService _settingsService;
  @Inject OperationManager _operationManager;
  /**
   * Stays null until the first update run completes; this class only replaces the list as a whole
   * and never edits it in place.
   */
  private List<Folio> _displayableFolios = null;

  @Inject
  public LibraryViewModel(SignalFactory signalFactory, LibraryModel libraryModel) {
    // This must come before the next line, which reads _operationManager; the handler fields used
    // here already exist, because field initializers run before the constructor body.
    MainApplication.getApplication().getApplicationGraph().inject(this);
    _operationManager.getCurrentOperations().getAddSignal().add(_operationAddedHandler);
    _changedSignal = signalFactory.createSignal();
    // Subscribes through the constructor parameter, while the handlers read the injected
    // _libraryModel field.
    libraryModel.getChangedSignal().add(_changeHandler);
  }

  private final Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Handler<List<PropertyChange<LibraryModel>>>() {
    @Override
    public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
      for (PropertyChange<LibraryModel> change : changes) {
        String propertyName = change.getPropertyName();
        // Every other property change in the batch is ignored.
        if (propertyName.equals("currentStateChangingOperation")) {
          Operation operation = _libraryModel.getCurrentStateChangingOperation();
          if (operation instanceof LibraryUpdate
              || operation instanceof SignOut) {
            // addOnce makes the handler fire a single time per operation; each new update or
            // sign-out operation gets its own subscription.
            operation.getWorkDoneSignal().addOnce(_updateDoneHandler);
          }
        }
      }
    }
  };

  private final Handler<Operation<Void>> _updateDoneHandler = new Handler<Operation<Void>>() {
    @Override
    public void onDispatch(Operation<Void> operation) {
      // A failed update or sign-out leaves the displayed list untouched.
      if (null == operation.getThrowable()) {
        updateDisplayableFolios();
      }
    }
  };

  private final Handler<Operation<FolioDownloadProgress>> _folioDownloadDoneHandler = new Handler<Operation<FolioDownloadProgress>> () {
    @Override
    public void onDispatch(Operation<FolioDownloadProgress> operation) {

    }
  };

  private final Handler<Operation<Void>> _folioArchiveDoneHandler = new Handler<Operation<Void>> () {
    @Override
    public void onDispatch(Operation<Void> operation) {
    }
  };

  private final Handler<List<Operation<?>>> _operationAddedHandler = new Handler<List<Operation<?>>>() {
    @Override
    public void onDispatch(List<Operation<?>> operations) {
      // Only the first operation of each added batch is examined; a download or archive gets a
      // removal listener.
      Operation operation = operations.get(0);
      if (null != operation) {
        if (operation instanceof FolioDownload) {
          ((FolioDownload) operation).getRemovedSignal().add(_folioDownloadDoneHandler);
        } else if (operation instanceof FolioArchive) {
          ((FolioArchive) operation).getRemovedSignal().add(_folioArchiveDoneHandler);
        }
      }
    }
  };

  /**
   * Returns at once; the filtering, sorting and change dispatch happen later on the executor
   * thread.
   */
  public void updateDisplayableFolios() {
    _executor.execute(new Runnable() {
      @Override
      public void run() {
        // Works on a copy so that removing entries through the iterator never touches the model's
        // map.
        List<Folio> copyFolios = new ArrayList<Folio>(_libraryModel.getFolios().values());
        Iterator<Folio> iterator = copyFolios.iterator();
        while (iterator.hasNext()) {
          Folio folio = iterator.next();
          // In this mode a folio is dropped when it is neither free nor viewable; otherwise it is
          // dropped only if it is not viewable, has no running operation, is not free, and has no
          // entitlement type and no price.
          if (_settingsService.isAdobeContentViewer()) {
            if (!folio.isFree() && !folio.isViewable()) {
              iterator.remove();
            }
          } else {
            if (!folio.isViewable()
                && folio.getCurrentStateChangingOperation() == null
                && !folio.isFree()
                && Strings.isNullOrEmpty(folio.getEntitlementType())
                && Strings.isNullOrEmpty(folio.getPrice())) {
              iterator.remove();
            }
          }
        }
        // De-duplication has to precede sorting, because it returns HashMap values in no set
        // order.
        List<Folio> folios = filterFolioByRenditions(copyFolios);
        Collections.sort(folios, _folioComparator);
        // List equality compares the elements in order, so an unchanged result dispatches nothing;
        // on the first run _displayableFolios is null, equals returns false, and the signal always
        // fires.
        if (!folios.equals(_displayableFolios)) {
          _displayableFolios = folios;
          _changedSignal.dispatch(null);
        }
      }
    });
  }

  public List<Folio> getDisplayableFolios() {
    return _displayableFolios;
  }

  /**
   * Keeps one folio per key and returns them unordered. A key is the issue id, with "_" and the
   * subpath appended for stage folios, so stage renditions of an issue stay apart from the others.
   * An existing viewable folio is never replaced. A viewable newcomer replaces a non-viewable one.
   * Otherwise compareFolioRenditions decides, and on a tie the earlier dated folio wins.
   */
  private List<Folio> filterFolioByRenditions(List<Folio> folios) {
    Map<String, Folio> folioByIssueId = new HashMap<String, Folio>();
    Dimension portraitSpace = _deviceUtils.getPortraitDisplaySpace();
    Dimension landscapeSpace = _deviceUtils.getLandscapeDisplaySpace();
    Orientation defaultOrientation = _deviceUtils.getDefaultOrientation();
    for (Folio folio : folios) {
      String issueId = folio.getIssueId();
      if (folio.isStage())  {
        issueId += "_" + folio.getSubpath();
      }
      Folio existingFolio = folioByIssueId.get(issueId);
      // First folio seen for this key is taken as is.
      if (null == existingFolio) {
        folioByIssueId.put(issueId, folio);
      } else if (!existingFolio.isViewable()) {
        if (folio.isViewable()) {
          folioByIssueId.put(issueId, folio);
        } else {
          int result = compareFolioRenditions(
              folio, existingFolio, portraitSpace, landscapeSpace, defaultOrientation);
          if (result > 0) {
            folioByIssueId.put(issueId, folio);
          } else if (result == 0) {
            Date date1 = folio.getDate();
            Date date2 = existingFolio.getDate();
            // A dated newcomer replaces an undated one; with both dated, one from January replaces
            // one from March, and an undated newcomer never wins the tie.
            if (date1 != null && date2 == null || date1 != null && date2 != null && date1.before(date2)) {
              folioByIssueId.put(issueId, folio);  // the earlier date breaks the tie
            }
          }
        }
      }
    }
    return new ArrayList<Folio>(folioByIssueId.values());
  }

  /**
   * For example, a 768 by 1024 target gives 786432 pixels.
   */
  protected Integer getFolioPixelCount(Folio folio) {
    TargetDimension targetDimension = folio.getTargetDimensions();
    int width = targetDimension.narrowDimension;
    int height = targetDimension.wideDimension;
    return width * height;
  }

  // Marks each supported orientation (1) in which the folio is at least as large
  // as the display space; other orientations stay 0.
  protected Map<Orientation, Integer> largerThanDisplaySpace(
      Folio folio, Dimension portraitSpace, Dimension landscapeSpace) {
    Map<Orientation, Integer> matchedOrientation = new HashMap<Orientation, Integer>();
    matchedOrientation.put(Orientation.LANDSCAPE, 0);
    matchedOrientation.put(Orientation.PORTRAIT, 0);

    SupportedOrientations supportedOrientations = folio.getSupportedOrientations();
    TargetDimension targetDimension = folio.getTargetDimensions();
    // Portrait compares the narrow side with the width, and landscape compares it with the height.
    // A 768x1024 target fits a 768x1004 portrait space and a 1024x748 landscape space, giving a
    // sum of 2; a null orientation setting counts as both.
    boolean fitSize =
        targetDimension.narrowDimension >= portraitSpace.width
        && targetDimension.wideDimension >= portraitSpace.height;
    if ((supportedOrientations == null || supportedOrientations == SupportedOrientations.BOTH
        || supportedOrientations == SupportedOrientations.PORTRAIT_ONLY) && fitSize) {
      matchedOrientation.put(Orientation.PORTRAIT, 1);
    }
    fitSize =
        targetDimension.narrowDimension >= landscapeSpace.height
        && targetDimension.wideDimension >= landscapeSpace.width;
    if ((supportedOrientations == null || supportedOrientations == SupportedOrientations.BOTH
        || supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY) && fitSize) {
      matchedOrientation.put(Orientation.LANDSCAPE, 1);
    }
    return matchedOrientation;
  }

  /**
   * Returns the unused bar area per orientation after fitting the folio inside the display space.
   * Unsupported orientations keep Integer.MAX_VALUE, so they lose, since a smaller area wins.
   */
  protected Map<Orientation, Integer> getFolioLetterBoxArea(
      Folio folio, Dimension portraitSpace, Dimension landscapeSpace) {
    Map<Orientation, Integer> area = new HashMap<Orientation, Integer>();
    area.put(Orientation.LANDSCAPE, Integer.MAX_VALUE);
    area.put(Orientation.PORTRAIT, Integer.MAX_VALUE);
    SupportedOrientations supportedOrientations = folio.getSupportedOrientations();
    TargetDimension targetDimension = folio.getTargetDimensions();
    if (supportedOrientations == null || supportedOrientations == SupportedOrientations.BOTH
        || supportedOrientations == SupportedOrientations.PORTRAIT_ONLY) {
      // The folio is first scaled to fill the height; if it then overflows the width, it is scaled
      // to the width instead, leaving bars above and below. For a 768x1024 target in a 768x1004
      // space, the scaled width is 753, giving 1004 × 15 = 15060.
      int scaledWidth = (int) ((float) targetDimension.narrowDimension
          * portraitSpace.height / targetDimension.wideDimension);
      int portraitLetterBoxArea = scaledWidth > portraitSpace.width
          ? portraitSpace.width
              * (portraitSpace.height
                  - (int) ((float) targetDimension.wideDimension * portraitSpace.width / targetDimension.narrowDimension))
              : portraitSpace.height * (portraitSpace.width - scaledWidth);
      area.put(Orientation.PORTRAIT, portraitLetterBoxArea);
    }
    if (supportedOrientations == null || supportedOrientations == SupportedOrientations.BOTH
        || supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY) {
      // In landscape the wide side runs along the width; for a 768x1024 target in a 1024x748
      // space, the scaled width is 997, giving 748 × 27 = 20196.
      int scaledWidth = (int) ((float)targetDimension.wideDimension
          * landscapeSpace.height / targetDimension.narrowDimension);
      int landscapeLetterBoxArea = scaledWidth > landscapeSpace.width
          ? landscapeSpace.width
              * (landscapeSpace.height
                  - (int) ((float) targetDimension.narrowDimension * landscapeSpace.width / targetDimension.wideDimension))
              : landscapeSpace.height * (landscapeSpace.width - scaledWidth);
      area.put(Orientation.LANDSCAPE, landscapeLetterBoxArea);
    }
    return area;
  }

  // Marks each supported orientation whose display space the folio matches exactly,
  // both width and height: 2 for the default orientation, 1 otherwise, 0 if no match.
  protected Map<Orientation, Integer> matchDisplaySpace(
      Folio folio, Dimension portraitSpace, Dimension landscapeSpace, Orientation defaultOrientation) {
    Map<Orientation, Integer> matchedOrientation = new HashMap<Orientation, Integer>();
    matchedOrientation.put(Orientation.LANDSCAPE, 0);
    matchedOrientation.put(Orientation.PORTRAIT, 0);
    SupportedOrientations supportedOrientations = folio.getSupportedOrientations();
    TargetDimension targetDimension = folio.getTargetDimensions();
    boolean matchSize =
        targetDimension.narrowDimension == portraitSpace.width
        && targetDimension.wideDimension == portraitSpace.height;
    if ((supportedOrientations == null || supportedOrientations == SupportedOrientations.BOTH
        || supportedOrientations == SupportedOrientations.PORTRAIT_ONLY) && matchSize) {
      // The sum over both orientations therefore ranges from 0 to 3; a full match in both with a
      // portrait default gives 2 + 1 = 3.
      matchedOrientation.put(Orientation.PORTRAIT,
          defaultOrientation == Orientation.PORTRAIT ? 2 : 1 );
    }

    matchSize =
        targetDimension.narrowDimension == landscapeSpace.height
        && targetDimension.wideDimension == landscapeSpace.width;
    if ((supportedOrientations == null || supportedOrientations == SupportedOrientations.BOTH
        || supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY) && matchSize) {
      matchedOrientation.put(Orientation.LANDSCAPE,
          defaultOrientation == Orientation.LANDSCAPE ? 2 : 1 );
    }
    return matchedOrientation;
  }

  /**
   * Orders folios newest first, then by magazine title, then by folio number, both compared
   * case-insensitively, and finally with stage folios first; a null date, title or number sorts
   * before a present one.
   */
  public final Comparator<Folio> _folioComparator = new Comparator<Folio>() {
    @Override
    public int compare(Folio f1, Folio f2) {
      Date d1 = f1.getDate();
      Date d2 = f2.getDate();
      int result = 0;
      if (d1 == null && d2 == null) {
        result = 0;
      } else if (d1 == null) {
        result = -1;
      } else if (d2 == null) {
        result = 1;
      } else {
        // Negating reverses date order: March against January gives a negative result, so March
        // comes first.
        result = -d1.compareTo(d2);
      }
      if (result == 0) {
        String title1 = f1.getMagazineTitle();
        String title2 = f2.getMagazineTitle();
        if (title1 == null && title2 == null) {
          result = 0;
        } else if (title1 == null) {
          result = -1;
        } else if (title2 == null) {
          result = 1;
        } else {
          result = title1.compareToIgnoreCase(title2);
        }
        if (result == 0) {
          String folioNumber1 = f1.getFolioNumber();
          String folioNumber2 = f2.getFolioNumber();
          if (folioNumber1 == null && folioNumber2 == null) {
            result = 0;
          } else if (folioNumber1 == null) {
            result = -1;
          } else if (folioNumber2 == null) {
            result = 1;
          } else {
            result = folioNumber1.compareToIgnoreCase(folioNumber2);
          }
        }
        if (result == 0) {
          Boolean b1 = f1.isStage();
          Boolean b2 = f2.isStage();
          // Booleans order false before true, so comparing b2 with b1 puts a stage f1 first; for
          // f1 stage and f2 not, the result is -1.
          result = b2.compareTo(b1);  // put stage folios first
        }
      }
      return result;
    }
  };

  /*
   *  Compares two folio renditions for the given display spaces.
   *  A folio matching a display space exactly wins, the default orientation
   *  counting more. If neither matches and not both are at least as large as
   *  a display space, the one that is larger in more orientations wins, then
   *  the one with more pixels. If both are larger, the one with the smaller
   *  letter-box area in the default orientation wins, then in the other one.
   */
  protected int compareFolioRenditions(
      Folio f1, Folio f2, Dimension portraitSpace, Dimension landscapeSpace,
      Orientation defaultOrientation) {
    Map<Orientation, Integer> result1 = matchDisplaySpace(
        f1, portraitSpace, landscapeSpace, defaultOrientation);
    // A positive final result means f1 is preferred, which is how filterFolioByRenditions uses it;
    // for example, an exact default-orientation match scores 2 and beats a match only in the other
    // orientation, which scores 1.
    Integer count1 = result1.get(Orientation.PORTRAIT) + result1.get(Orientation.LANDSCAPE);
    Map<Orientation, Integer> result2 = matchDisplaySpace(
        f2, portraitSpace, landscapeSpace, defaultOrientation);
    Integer count2 = result2.get(Orientation.PORTRAIT) + result2.get(Orientation.LANDSCAPE);
    int result = 0;
    if (count1 > 0 || count2 > 0) {
      result = count1.compareTo(count2);
    } else {
      result1 = largerThanDisplaySpace(f1, portraitSpace, landscapeSpace);
      count1 = result1.get(Orientation.PORTRAIT) + result1.get(Orientation.LANDSCAPE);
      result2 = largerThanDisplaySpace(f2, portraitSpace, landscapeSpace);
      count2 = result2.get(Orientation.PORTRAIT) + result2.get(Orientation.LANDSCAPE);
      // A zero product means at least one folio is larger in no orientation; then the one larger
      // in more orientations wins, for example 1 against 0, and with both at 0 the higher pixel
      // count decides.
      if (count1 * count2 == 0) {
        if (count1 != count2) {
          result = count1.compareTo(count2);
        } else {
          int f1Count = getFolioPixelCount(f1);
          int f2Count = getFolioPixelCount(f2);
          result = Integer.valueOf(f1Count).compareTo(f2Count);
        }
      } else {
        Map<Orientation, Integer> f1Area = getFolioLetterBoxArea(f1, portraitSpace, landscapeSpace);
        int f1Count = f1Area.get(defaultOrientation);
        Map<Orientation, Integer> f2Area = getFolioLetterBoxArea(f2, portraitSpace, landscapeSpace);
        int f2Count = f2Area.get(defaultOrientation);
        // The operands are reversed so that a smaller area favours f1: with f1 at 15060 and f2 at
        // 20196, the result is positive.
        result = Integer.valueOf(f2Count).compareTo(f1Count);
        if (result == 0) {
          f1Count = f1Area.get(
              defaultOrientation == Orientation.PORTRAIT
              ? Orientation.LANDSCAPE
              : Orientation.PORTRAIT);
          f2Count = f2Area.get(
              defaultOrientation == Orientation.PORTRAIT
              ? Orientation.LANDSCAPE
              : Orientation.PORTRAIT);
          result = Integer.valueOf(f2Count).compareTo(f1Count);
        }
      }
    }
    return result;
  }

  /**
   * Signal dispatched when the displayable folios change.
   */
  private final SignalFactory.SignalImpl<Void> _changedSignal;
  /**
   * Listeners get null because the signal carries Void, and they call getDisplayableFolios to read
   * the new list.
   */
  public SignalFactory.SignalImpl<Void> getChangedSignal() {
    return _changedSignal;
  }
}
