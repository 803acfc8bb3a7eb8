/*
 * Schedules rendering Operations per issue, with every piece of state changed only on an internal
 * HandlerThread: public methods post their work there, and the private methods assert they run on
 * it. Operations execute one at a time on a second background HandlerThread, and each completion
 * posts back to the internal thread to free the slot and start the next one. Issues are ranked as
 * the reading issue, then preparing issues, then downloads whose mandatory pages are unprocessed,
 * then the remaining downloads. The reading issue's queue is sorted by visible pages, orientation
 * and view mode, and other queues by distance from page 0.
 */
package fi.selbenix.maggio.reader.rendering;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;

public class RuleEngine {
	public enum ViewMode {
		UNKNOWN,
		PAGES,
		PAGES_ZOOMED,
		TOC_GRID
	}

	/**
	 * Pending operations keyed by issue ID, each list kept sorted so index 0 is started next; an
	 * entry is removed when its last operation starts or the issue is removed.
	 */
	private HashMap<String, ArrayList<Operation>> mOperationPriorityQueues = new HashMap<String, ArrayList<Operation>>();
	/**
	 * Consulted only while no issue is being read, in insertion order.
	 */
	private LinkedHashSet<String> mIssueIDPriorityList = new LinkedHashSet<String>();
	private ArrayList<String> mDownloadingIssues = new ArrayList<String>();

	private ArrayList<String> mPreparingIssues = new ArrayList<String>();
	/**
	 * Downloads listed here rank after the other downloads; the reading issue is added on
	 * selection.
	 */
	private ArrayList<String> mIssuesWithMandatoryPagesProcessed = new ArrayList<String>();

	private String mCurrentlyReadingIssueID;
	/**
	 * Null or empty makes reprioritizeOperationsForCurrentlyReadingIssue leave the queue unsorted.
	 */
	private int[] mVisiblePages;
	private Issue.Orientation mCurrentOrientation;
	/**
	 * TOC_GRID and PAGES change how the reading issue's queue is sorted; any other value uses
	 * distance ordering without the PAGES tie-break.
	 */
	private ViewMode mViewMode;

	private Handler mInternalQueue;
	private Handler mOperationsBackgroundQueue;
	private Handler mMainThreadHandler;
	private ArrayList<Operation> mExecutingOperations;
	/**
	 * A cap of 1 means at most one operation runs at a time.
	 */
	private int mMaxConcurrentOperations;

	public RuleEngine() {
		mExecutingOperations = new ArrayList<Operation>();

		HandlerThread workerThread = new HandlerThread(toString() + ".internal");
		workerThread.start();
		mInternalQueue = new Handler(workerThread.getLooper());

		HandlerThread backgroundThread = new HandlerThread(toString() + ".operations");
		backgroundThread.start();
		mOperationsBackgroundQueue = new Handler(backgroundThread.getLooper());

		// A Handler built with no Looper argument binds to the constructing thread's Looper, so
		// the constructor must run on a thread that has one.
		mMainThreadHandler = new Handler();

		mMaxConcurrentOperations = 1;

		mViewMode = ViewMode.UNKNOWN;

		// Each thread lowers its own priority by running this as its first posted task.
		mInternalQueue.post(new Runnable() {
			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			}
		});

		mOperationsBackgroundQueue.post(new Runnable() {
			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			}
		});
	}

	public void addOperation(final Operation operation) {
		mInternalQueue.post(new Runnable() {
			@Override
			public void run() {
				addOperationInternal(operation);
			}
		});
	}

	public void downloadBegan(final String issueID) {
		mInternalQueue.post(new Runnable() {
			@Override
			public void run() {
				Log.info("issueID '" + issueID + "'.");

				// Removing before adding prevents duplicates and moves a restarted download to the
				// end of the download order.
				mDownloadingIssues.remove(issueID);
				mDownloadingIssues.add(issueID);
				reprioritizeIssues();
			}
		});
	}

	public void mandatoryPagesProcessed(final String issueID) {
		mInternalQueue.post(new Runnable() {
			@Override
			public void run() {
				Log.info("issueID '" + issueID + "'.");

				mIssuesWithMandatoryPagesProcessed.add(issueID);
				reprioritizeIssues();
			}
		});
	}

	public void downloadDidEnd(final String issueID) {
		mInternalQueue.post(new Runnable() {
			@Override
			public void run() {
				Log.info("issueID '" + issueID + "'.");

				// A finished download's queued operations are cancelled and dropped unless that
				// issue is being read or prepared.
				mDownloadingIssues.remove(issueID);
				if ((mCurrentlyReadingIssueID == null
				   || !mCurrentlyReadingIssueID.equals(issueID)) &&
				   !mPreparingIssues.contains(issueID)) {
					removeIssue(issueID);
				}
				reprioritizeIssues();
				startNextOperation();
			}
		});
	}

	public void setCurrentlyReadingIssue(final String issueID) {
		mInternalQueue.post(new Runnable() {
			@Override
			public void run() {
				Log.info("issueID '" + issueID + "'.");

				mCurrentlyReadingIssueID = issueID;

				// A null ID clears the reading issue, which makes startNextOperation walk the
				// issue priority list again.
				if (issueID != null) {
					mIssuesWithMandatoryPagesProcessed.add(issueID);

					ArrayList<Operation> issueOperationQueue = mOperationPriorityQueues.get(issueID);
					if (issueOperationQueue == null) {
						issueOperationQueue = new ArrayList<Operation>();
						// Ensures the reading issue has a queue entry even before any operation
						// arrives for it.
						mOperationPriorityQueues.put(issueID, issueOperationQueue);
					}
				}

				reprioritizeIssues();
				reprioritizeOperationsForCurrentlyReadingIssue();
				startNextOperation();
			}
		});
	}

	public void setVisiblePages(final int[] pages) {
		// Cloned on the caller's thread so later changes to the caller's array cannot alter the
		// value posted here.
		final int[] finalPages = pages.clone();
		mInternalQueue.post(new Runnable() {
			@Override
			public void run() {
				// setCurrentlyReadingIssue must be called first; because both calls post to the
				// same queue, calling it earlier is enough.
				Assertions.assertTrue(mCurrentlyReadingIssueID != null);

				StringBuffer sb = new StringBuffer("[ ");
				for (int i = 0; i < finalPages.length; ++i) {
					if (i > 0) {
						sb.append(", ");
					}
					sb.append("" + finalPages[i]);
				}
				sb.append(" ]");

				Log.info("setVisiblePages '" + sb + "'.");

				mVisiblePages = finalPages;

				reprioritizeOperationsForCurrentlyReadingIssue();
			}
		});
	}

	public void setCurrentOrientation(final Issue.Orientation orientation) {
		mInternalQueue.post(new Runnable() {
			@Override
			public void run() {
				Log.info("orientation '" + orientation + "'.");

				// An unchanged orientation skips the re-sort.
				if (mCurrentOrientation != orientation) {
					mCurrentOrientation = orientation;

					reprioritizeOperationsForCurrentlyReadingIssue();
				}
			}
		});
	}

	/**
	 * Only queued operations are cancelled; one already executing is not in this list and runs on.
	 */
	private void removeIssue(final String issueID) {
		final ArrayList<Operation> issueOperationQueue = mOperationPriorityQueues.get(issueID);
		if (issueOperationQueue != null) {
			for (Operation operation : issueOperationQueue) {
				operation.cancel();
			}
		}

		mOperationPriorityQueues.remove(issueID);
		mIssuesWithMandatoryPagesProcessed.remove(issueID);
	}

	/**
	 * LinkedHashSet keeps an ID at its first position, so the final addAll appends only downloads
	 * not yet listed; with downloads [A, B] and A processed, the list ends with B and then A.
	 */
	private void reprioritizeIssues() {
		Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

		LinkedHashSet<String> newIssueIDPriorityList = new LinkedHashSet<String>();

		if (mCurrentlyReadingIssueID != null) {
			newIssueIDPriorityList.add(mCurrentlyReadingIssueID);
		}

		for (String issueID : mPreparingIssues) {
			newIssueIDPriorityList.add(issueID);
		}

		for (String issueID: mDownloadingIssues) {
			if (!mIssuesWithMandatoryPagesProcessed.contains(issueID)) {
				newIssueIDPriorityList.add(issueID);
			}
		}

		// Downloading issues whose mandatory pages are already processed go last.
		newIssueIDPriorityList.addAll(mDownloadingIssues);

		mIssueIDPriorityList = newIssueIDPriorityList;
	}

	private static abstract class Function<T> {
		public abstract T function(T val1);
	}

	/**
	 * The sign of the difference gives the order, so a lower priority value sorts first.
	 */
	private static int compare(int a, int b) {
		return a - b;
	}

	private void reprioritizeOperationsForCurrentlyReadingIssue() {
		Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

		final ArrayList<Operation> issueOperationQueue =
			mOperationPriorityQueues.get(mCurrentlyReadingIssueID);

		if (issueOperationQueue == null ||
		    issueOperationQueue.size() == 0 ||
		    (mVisiblePages == null || mVisiblePages.length == 0)) {
			return;
		}

		final Function<Integer> pageIndexPriority;
		// Visible pages rank by their position in mVisiblePages and other pages follow after all
		// of them by page index; with visible [4, 5, 6], page 5 gets 1 and page 2 gets 3 + 2 = 5.
		if (mViewMode == ViewMode.TOC_GRID) {
			pageIndexPriority = new Function<Integer>() {
				public Integer function(Integer pageIndex) {
					int matchIndex = -1;
					for (int i = 0; i < mVisiblePages.length; ++i) {
						int visiblePageIndex = mVisiblePages[i];
						if (pageIndex == visiblePageIndex) {
							matchIndex = i;
							break;
						}
					}

					return (matchIndex != -1 ? matchIndex : mVisiblePages.length + pageIndex);
				}
			};
		} else {
			// Priority is the distance to the nearest visible page, 0 for a visible one; with
			// visible [4, 5], page 7 gets 2.
			pageIndexPriority = new Function<Integer>() {
				public Integer function(Integer pageIndex) {
					int priority = Integer.MAX_VALUE;
					for (int i = 0; i < mVisiblePages.length; ++i) {
						int visiblePageIndex = mVisiblePages[i];
						if (pageIndex == visiblePageIndex) {
							priority = 0;
							break;
						} else {
							int distance = Math.abs(mVisiblePages[i] - pageIndex);
							if (distance < priority) {
								priority = distance;
							}
						}
					}

					return priority;
				}
			};
		}

		boolean hasAdPage = false;
		for (Operation operation : issueOperationQueue) {
			if (operation.getPage().getAdID() != null) {
				hasAdPage = true;
				break;
			}
		}
		// The first operation stands for the whole queue because every queued operation shares
		// this issue ID.
		final boolean usePageIndex = issueOperationQueue.get(0).getIssue().usesSpreadLayout() && hasAdPage;

		Collections.sort(issueOperationQueue, new Comparator<Operation>() {
			@Override
			public int compare(Operation operation1, Operation operation2) {
				/*
				 * Ordering:
				 * - orientation: current orientation > other orientation
				 * - pageIndex: any page index in mVisiblePages > index is closer to one of visible ones
				 * - pageIndex overrides orientation in spread layout if there's at least one ad page
				 * - orientation overrides pageIndex otherwise
				 * - in PAGES, pages next to a visible one are ordered by intra page priority
				 */

				// usePageIndex is set above when in spread layout and any queued page is ad,
				// otherwise will only use orientation to sort it

				// sort based on current orientation first if orientation is not same and the
				// current one is known, after this orientation is equal
				if (operation1.getOrientation() != operation2.getOrientation() &&
					mCurrentOrientation != null && !usePageIndex) {
					// Operations in the current orientation come before those in the other
					// orientation.
					return operation1.getOrientation() == mCurrentOrientation ? -1 : 1;
				// in spread layout if either page is ad, pageIndex overrides orientation,
				// so for the same page landscape goes first
				} else if (usePageIndex && (operation1.getPageIndex() == operation2.getPageIndex())) {
					if (operation1.getOrientation() == operation2.getOrientation()) {
						return 0;
					} else {
						// Under usePageIndex, both orientations of the same page stay next to each
						// other with landscape first, and different pages fall through to the page
						// priority below.
						return (operation1.getOrientation() == Issue.Orientation.LANDSCAPE ? -1 : 1);
					}
				}
				else {
					int pageIndex1Priority = pageIndexPriority.function(operation1.getPageIndex());
					int pageIndex2Priority = pageIndexPriority.function(operation2.getPageIndex());
					int comparison = RuleEngine.compare(pageIndex1Priority, pageIndex2Priority);

					// In PAGES mode, a visible page (priority 0) and a neighbouring page (priority
					// 1) are ordered by intra-page priority instead of distance; a page-4
					// operation with intra priority 2 and a page-5 operation with 0 put page 5
					// first when 4 is visible.
					boolean zoomedImagesDelayed = (mViewMode == ViewMode.PAGES);
					boolean delayZoomedImageRendering = false;
					if (zoomedImagesDelayed) {
						if (operation1.getPageIndex() != operation2.getPageIndex() &&
						   (Math.abs(pageIndex1Priority - pageIndex2Priority) == 1) &&
						   (pageIndex1Priority == 0 ||
						    pageIndex2Priority == 0)) {
							delayZoomedImageRendering = true;
						}
					}

					if (comparison == 0 || (zoomedImagesDelayed && delayZoomedImageRendering)) {
						comparison =
							RuleEngine.compare(operation1.getIntraPagePriority(), operation2.getIntraPagePriority());
					}

					return comparison;
				}
			}
		});
	}

	/**
	 * An issue that is not being read is ordered outward from page 0, so page 3 gets priority 3.
	 */
	private void reprioritizeOperationsForProcessingOrPreparingIssue(final String issueID) {
		Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

		final ArrayList<Operation> issueOperationQueue = mOperationPriorityQueues.get(issueID);
		if (issueOperationQueue == null ||
		    issueOperationQueue.size() == 0) {
			return;
		}

		final Function<Integer> pageIndexPriority = new Function<Integer>() {
			public Integer function(Integer pageIndex) {
				int screenPageIndex = 0;
				if (pageIndex == screenPageIndex) {
					return 0;
				} else {
					return Math.abs(screenPageIndex - pageIndex);
				}
			}
		};

		Collections.sort(issueOperationQueue, new Comparator<Operation>() {
			@Override
			public int compare(Operation operation1, Operation operation2) {
				int priority1 = pageIndexPriority.function(operation1.getPageIndex());
				int priority2 = pageIndexPriority.function(operation2.getPageIndex());
				return RuleEngine.compare(priority1, priority2);
			}
		});
	}

	/**
	 * Each addition re-sorts the whole queue of the operation's issue and then tries to fill a
	 * free slot.
	 */
	private void addOperationInternal(final Operation operation) {
		Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

		String operationIssueID = operation.getIssueID();

		// Add the operation to the queue.
		ArrayList<Operation> issueOperationQueue =
			mOperationPriorityQueues.get(operationIssueID);
		if (issueOperationQueue == null) {
			issueOperationQueue = new ArrayList<Operation>();
			mOperationPriorityQueues.put(operationIssueID, issueOperationQueue);
		}

		issueOperationQueue.add(operation);

		// Reprioritize issue's operations.
		if (mCurrentlyReadingIssueID != null && operationIssueID.equals(mCurrentlyReadingIssueID)) {
			reprioritizeOperationsForCurrentlyReadingIssue();
		} else {
			reprioritizeOperationsForProcessingOrPreparingIssue(operationIssueID);
		}

		startNextOperation();
	}

	/**
	 * The operation runs on the background thread, and the slot is freed only by the task posted
	 * back to the internal thread afterwards, so an exception is logged there and still frees it.
	 */
	private void startOperation(final Operation operation) {
		mOperationsBackgroundQueue.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (!operation.isCancelled()) {
						operation.run();
					}
				} catch (Exception ex) {
					Log.error("Operation failed", ex);
				}

				mInternalQueue.post(new Runnable() {
					@Override
					public void run() {
						mExecutingOperations.remove(operation);
						startNextOperation();
					}
				});
			}
		});
	}

	/**
	 * Pops the head of the queue; a cancelled head is discarded and true is returned so the caller
	 * tries the next one.
	 */
	private boolean tryStartingNextOperation(final String issueID) {
		Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

		boolean retry = false;
		final ArrayList<Operation> issueOperationQueue =
			mOperationPriorityQueues.get(issueID);
		if (issueOperationQueue != null &&
		    issueOperationQueue.size() != 0) {
			// Start the highest priority operation.
			Operation nextOperation = issueOperationQueue.get(0);
			issueOperationQueue.remove(0);

			if (nextOperation.isCancelled()) {
				retry = true;
			} else {
				mExecutingOperations.add(nextOperation);
				if (issueOperationQueue.size() == 0) {
					// Clean up the queue if it is empty.
					mOperationPriorityQueues.remove(issueID);
				}

				startOperation(nextOperation);
			}
		}
		return retry;
	}

	/**
	 * Loops until a live operation starts or the queue runs out, and compares the executing count
	 * before and after to report whether one started.
	 */
	private boolean startNextOperationForIssue(final String issueID) {
		Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

		boolean started = false;

		final ArrayList<Operation> issueOperationQueue =
			mOperationPriorityQueues.get(issueID);

		if (issueOperationQueue != null &&
		    issueOperationQueue.size() != 0) {
			int executingBefore = mExecutingOperations.size();
			boolean retry = true;
			while (retry) {
				retry = tryStartingNextOperation(issueID);
			}
			// Reports true only if an operation started; a queue of cancelled entries gives false.
			started = mExecutingOperations.size() > executingBefore;
		}

		return started;
	}

	private void startNextOperation() {
		Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

		if (mExecutingOperations.size() < mMaxConcurrentOperations) {
			// With no issue being read, issues are tried in priority order until one starts an
			// operation; otherwise only the reading issue's queue is used.
			if (mCurrentlyReadingIssueID == null) {
				for (String issueID : mIssueIDPriorityList) {
					if (startNextOperationForIssue(issueID)) {
						break;
					}
				}
			} else {
				startNextOperationForIssue(mCurrentlyReadingIssueID);
			}
		}
	}
}
