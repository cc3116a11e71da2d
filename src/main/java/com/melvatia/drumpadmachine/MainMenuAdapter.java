/*
 * Backs the app's menu lists with one adapter whose row binding depends on a list-type code given
 * at construction: 0 drum kits, 1 store, 2 records, 5 settings, 6 more apps and 7 video tutorials.
 * getView first lets SimpleAdapter fill the row from the data map, then adds the per-type extras:
 * badges, click actions, icons or thumbnails. Store icons and tutorial thumbnails load on
 * background threads and are posted back to the view only if the recycled view still shows the
 * same position. Setters (fragment, new-row position, header flag, open counts, ad positions,
 * video ids) are expected before the rows that read them are drawn.
 */
package com.melvatia.drumpadmachine;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.melvatia.clubdrumpadmachine.R;
import com.melvatia.drumpadmachine.ui.AsyncImageView;
import com.melvatia.drumpadmachine.ui.ScaleImageView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainMenuAdapter extends SimpleAdapter {
	
    /**
     * Used for preset counts and thumbnail lookups.
     */
    private Context context;
    /**
     * Only the drum-kit row at this position can show the new-presets badge.
     */
    private int newPosition = 0;
    /**
     * Hosts the delete popup and share chooser for record rows, so it must be set before those
     * buttons are tapped.
     */
    private MenuFragment fragment;
    /**
     * When true, the store's second row is also treated as a first row and its top divider is
     * hidden.
     */
    private boolean hasHeader = false;
	/**
	 * Chooses the per-row binding in getView, the view-type scheme, and which of the cache or
	 * click-handler list gets built.
	 */
	private byte listType;
	/**
	 * Keyed by row position and sized in kilobytes; only built for list type 7, so the cache
	 * methods work only for that list.
	 */
	private LruCache<Integer, Bitmap> bitmapCache;

	/**
	 * Indexed by row position, so it needs one id per row before video rows are drawn.
	 */
	private String[] videoIds;
    /**
     * Maps preset id to open count; while null, store rows keep their layout's count text.
     */
    private SparseIntArray presetOpenCounts;
    
    /**
     * Read by the settings list (type 5) to find the bottom row and pad rows: the number of rows
     * the adapter was built with.
     */
    private int itemCount;
    //positions of native ads
    ArrayList<Integer> adPositions = new ArrayList<Integer>(0);

	/**
	 * Only created for list type 6; other lists must not add or run handlers.
	 */
	private ArrayList<ClickHandler> clickHandlers;
	/**
	 * One switch for the whole list: false disables every row at once.
	 */
	private boolean itemsEnabled = true;
    
    public MainMenuAdapter(Context context,
            List<? extends Map<String, ?>> data, int resource, String[] from,
            int[] to, byte listType) {
        super(context, data, resource, from, to);
        this.context = context;
		this.listType = listType;
		// Counted once here, so the settings bottom-row check follows the initial data size and
		// not later changes.
		this.itemCount = data.size();
		
		switch(this.listType) {
			case 7: // video tutorials
				// Get the Max available Memory (in kb)
				// and use a fourth of it for cache
				int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
				// The LruCache limit and sizeOf both use kilobytes; for example, a 256 MB heap
				// gives 262144 KB, so 65536 KB of thumbnails are kept.
				int cacheSize = maxMemory / 4;
				bitmapCache = new LruCache<Integer,Bitmap>(cacheSize) {

					@Override
					protected int sizeOf(Integer key, Bitmap bitmap) {
						return computeSize(key, bitmap);
					}

					// Reports a bitmap's size in kilobytes, using the most exact call each API
					// level offers; a 1280x720 ARGB_8888 bitmap is 3686400 bytes, or 3600 KB.
					protected int computeSize(Integer key, Bitmap bitmap) {
						int kilobytes = 0;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							kilobytes = bitmap.getAllocationByteCount() / 1024;
						} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
							kilobytes = bitmap.getByteCount() / 1024;
						} else {
							kilobytes = (bitmap.getRowBytes() * bitmap.getHeight()) / 1024;
						}
						
						return kilobytes;
					}
				};
				break;
			case 6: // more apps
                clickHandlers = new ArrayList<ClickHandler>();
                break;
		}
    }

	public void cacheBitmap(int pos, Bitmap bitmap) {
		// Keeps the first bitmap stored for a position and drops later ones.
		if(getCachedBitmap(pos) == null) {
			bitmapCache.put(pos, bitmap);
		}
	}

	public Bitmap getCachedBitmap(int pos) {
		return bitmapCache.get(pos);
	}
	
	public void setVideoIds(String[] videoIds) {
		this.videoIds = videoIds;
	}

	public String getVideoUrl(int position) {
		// Adds the row's video id to the watch-page prefix; throws if ids were not set or are too
		// few.
		return "https://www.youtube.com/watch?v="+videoIds[position];
	}

	void setFragment(MenuFragment fragment) {
		this.fragment = fragment;
	}

	int getPresetId(int position) {
        // Data maps are assumed to be HashMaps, with "id" stored as a Short; rows without one give
        // -1.
        HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
        if(item.containsKey("id")) {
            return (Short) item.get("id");
        }else {
            return -1;
        }
	}

    MenuFragment.ClickHandler getClickHandler(int position) {
        // Returns the handler stored under "clickHandler" in the row's map, or null when the row
        // has none.
        HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
        if(item.containsKey("clickHandler")) {
            return (MenuFragment.ClickHandler) item.get("clickHandler");
        }else {
            return null;
        }
    }

	void setNewPosition(int newPosition) {
		this.newPosition = newPosition;
	}

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final View row = super.getView(position, view, viewGroup);
		switch(listType) {
		case 0: { // drum kits
                int count;
                TextView indicator = (TextView) row.findViewById(R.id.newIndicator);
                // Short-circuit: the new-preset count is only looked up for the one row at
                // newPosition, and the badge is hidden when that count is zero.
                if (position == newPosition && (count = PresetUtils.getNewPresetsCount(context)) > 0) {
                    indicator.setVisibility(View.VISIBLE);
                    indicator.setText(Integer.toString(count));
                }else{
                    indicator.setVisibility(View.INVISIBLE);
                }
                View imagePlaceholder = row.findViewById(R.id.pic);
                imagePlaceholder.setVisibility(View.VISIBLE);
            }
		break;
		case 2: { // records
            View removeItem = row.findViewById(R.id.remove_item);
            if (removeItem != null) {
                removeItem.setVisibility(View.VISIBLE);
                removeItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle args = new Bundle();
                        args.putString("action", "removeFile");
                        // The record's path is the external records folder plus the row's
                        // "fullName"; the popup gets it in args with request code 2564 for the
                        // fragment to handle.
                        args.putString("filePath", PresetUtils.getExternalPath(v.getResources().getString(R.string.records_folder)) + "/" + ((HashMap) getItem(position)).get("fullName"));
                        PresetUtils.showPopupForTarget(fragment, R.string.delete_record, R.string.delete_record_confirmation, -1, R.string.delete, R.string.cancel, true, 2564, args);
                    }
                });
            }

            View shareItem = row.findViewById(R.id.share_item);
            if (shareItem != null) {
                shareItem.setVisibility(View.VISIBLE);
                shareItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Builds the file from the fragment's folder and the row's "fullName",
                        // then offers it to any app that accepts audio.
                        File file = new File(fragment.getDir(), (String) ((HashMap) getItem(position)).get("fullName"));
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                        intent.setType("audio/*");
                        fragment.startActivity(Intent.createChooser(intent, "Share record"));
                    }
                });
            }
        }
		break;
		case 1: { // store
            // Ad rows skip all preset binding; the ad text is written into the same row views once
            // the ad arrives, unless the row was recycled for another position meanwhile.
            row.setTag(position);
            if(adPositions.contains(position)) {
					// Each time an ad row is bound, a new loader is built; either an app-install
					// or a content ad fills the same title and body views.
					final AdLoader.Builder builder = new AdLoader.Builder(viewGroup.getContext(),"ca-app-pub-0000000000000000/0000000000");
					builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
						@Override
						public void onAppInstallAdLoaded(NativeAppInstallAd ad) {

							CharSequence header = ad.getHeadline();
							CharSequence body = ad.getBody();
							// The tag is a boxed Integer, so equals compares values; a row
							// recycled for another position keeps its new content.
							if (row.getTag().equals(position)) setAdText((ViewGroup) row, header, body);
						}
					}).forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
						@Override
						public void onContentAdLoaded(NativeContentAd ad) {
							CharSequence header = ad.getHeadline();
							CharSequence body = ad.getBody();
							if (row.getTag().equals(position)) setAdText((ViewGroup) row, header, body);
						}
					}).build().loadAd(new AdRequest.Builder().build());
                    // Leaves the whole switch, so ad rows get none of the preset binding below.
                    break;
            }

            HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
            View unreadItem = row.findViewById(R.id.newIndicator);
            // The unread dot shows only when "isOpened" is present and false; rows without the key
            // hide it.
            if (item.containsKey("isOpened") && (!item.containsKey("isOpened") || !(Boolean) item.get("isOpened"))) {
                unreadItem.setVisibility(View.VISIBLE);
            } else {
                unreadItem.setVisibility(View.GONE);
            }

            // A missing price is treated as free, which hides the indicator; a priced preset also
            // hides it when AdHelper reports an ad for that preset.
            short price = item.containsKey("price") ? ((Short)item.get("price")) : 0;
            final short presetId = item.containsKey("id") ? ((Short)item.get("id")) : -1;
            View priceItem = row.findViewById(R.id.priceIndicator);
            if (price != 0) {
                if (AdHelper.isAdAvailable(row.getContext(), presetId)) {
                    priceItem.setVisibility(View.GONE);
                } else {
                    priceItem.setVisibility(View.VISIBLE);
                    ((TextView) priceItem.findViewById(R.id.priceIndicator)).setText(Short.toString(price));
                }
            } else {
                priceItem.setVisibility(View.GONE);
            }

            // Reset to the placeholder and stamped with this position before the thread starts, so
            // a recycled view never shows an older icon.
            final AsyncImageView pic = (AsyncImageView) row.findViewById(R.id.pic);
            pic.setImageResource(R.drawable.no_cover);
            pic.setPosition(position);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Tries the locally stored icon first and only falls back to iconURL when none
                    // is found.
                    Bitmap picBitmap = PresetUtils.loadPresetIcon(presetId, pic.getContext());
                    final Bitmap bitmap;
                    if (picBitmap != null) {
                        bitmap = picBitmap;
                        if (pic.getLastPosition() == position) {
                            pic.post(new Runnable() {
                                @Override
                                public void run() {
                                    pic.setImageBitmap(bitmap);
                                }
                            });
                        }
                    } else {
                        String urlAttr = item.containsKey("iconURL") ? (String) item.get("iconURL") : null;
                        URL url = null;
                        try {
                            url = new URL(urlAttr);
                            // The downloaded icon is scaled to the list item height taken from
                            // resources.
                            picBitmap = PresetUtils.downloadScaledBitmap(url, (int) row.getResources().getDimension(R.dimen.presets_list_item_height));
                            if (picBitmap != null) {
                                if (pic.getLastPosition() == position) {
                                    final Bitmap finalPicBitmap = picBitmap;
                                    pic.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            pic.setImageBitmap(finalPicBitmap);
                                        }
                                    });
                                }
                                // The downloaded icon is saved as a JPEG in app-private storage
                                // named after the preset, for example presetIcon12.jpg for id 12.
                                FileOutputStream fos = null;
                                try {
                                    String fileName = "presetIcon" + presetId + ".jpg";
                                    fos = pic.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
                                    picBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (MalformedURLException e) {
                            // A bad or missing URL is only logged; the row keeps the no_cover
                            // image.
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
            if (presetOpenCounts != null) {
                // Presets without an entry count as 0; the number uses locale grouping, so 12345
                // shows as "12,345" plus the opens label in an English locale.
                int openCount = presetOpenCounts.get(presetId, 0);
                TextView opens = (TextView) row.findViewById(R.id.preset_opens);
                String openStr = NumberFormat.getNumberInstance().format(openCount) + " " + opens.getContext().getString(R.string.opens);
                opens.setText(openStr);
            }
            View topDivider = row.findViewById(R.id.top_divider);
            // With a header at position 0, the first real row at position 1 also hides its
            // divider.
            if (position == 0 || (hasHeader && position == 1)) {
                topDivider.setVisibility(View.INVISIBLE);
            } else {
                topDivider.setVisibility(View.VISIBLE);
            }

            // The row whose preset id equals the getMarket() value gets the pressed background;
            // all others get the normal selector.
            if (presetId == DrumPadMachineApplication.getMarket()) {
                row.setBackgroundResource(R.drawable.list_selector_shaped_bg_pressed);
            }else{
                row.setBackgroundResource(R.drawable.main_list_selector);
            }
        }
        break;

		case 7: { // video tutorials
            final String videoId = videoIds[position];
            final String url = PresetUtils.getYoutubeThumbnailUrl(context, videoId);
            final ScaleImageView preview = (ScaleImageView) row
                    .findViewById(R.id.videoImage);
            int[] scales = PresetUtils.getPreviewAspectRatio(context);
            preview.setScales(scales[0], scales[1]);
            // Clears whatever the recycled view showed and records the position the thread result
            // must match.
            preview.setImageBitmap(null);
            preview.setPos(position);
            Bitmap bitmap = getCachedBitmap(position);
            if (bitmap == null) {
                // On a cache miss the thumbnail is fetched on a new thread; a null decode is not
                // cached, so the next bind tries again.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            InputStream input = new URL(url).openConnection().getInputStream();
                            final Bitmap bitmap = BitmapFactory.decodeStream(input);
                            input.close();
                            if (bitmap != null) {
                                cacheBitmap(position, bitmap);
                            }
                            preview.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Only the view still bound to this position is updated, since
                                    // scrolling may have reused it.
                                    if (preview.getPos() == position) {
                                        preview.setVisibility(View.VISIBLE);
                                        preview.setImageBitmap(bitmap);
                                    }
                                }
                            });
                        } catch (IOException e) {
                        }
                    }
                }).start();
            } else {
                preview.setVisibility(View.VISIBLE);
                preview.setImageBitmap(bitmap);
            }
        }
		break;
		case 6: { // more apps
            View moreAppsPicItem = row
                    .findViewById(R.id.pic);
            moreAppsPicItem.setVisibility(View.VISIBLE);
            row.setMinimumHeight((int)row.getResources().getDimension(R.dimen.menu_more_apps_item_height));
        }
		break;
		case 5: { // settings
			// AdHelper pads the row based on its position among itemCount rows.
			AdHelper.applyViewPadding(row, position, itemCount);
		}

		break;

		}
        return row;
    }

	@Override
	public boolean isEnabled(int position) {
		return itemsEnabled;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return itemsEnabled;
	}

	@Override
	public int getViewTypeCount() {
		switch(listType) {
			// Three types match the top, bottom and other values from getItemViewType, which the
			// list needs to recycle views per type.
			case 5: return 3;
			default: return super.getViewTypeCount();
		}
	}

	/**
	 * The settings list (type 5) uses separate view types for the top, bottom and other rows.
	 */
	@Override
	public int getItemViewType(int position) {
		switch (listType) {
			case 5:
				if (position == 0) return 0;  // top
				// In a one-row list position 0 matches first and gets the top type.
				if (position == itemCount - 1) return 1;  // bottom
				return 2;  // other

			default:
				return super.getItemViewType(position);
		}
	}

	void setItemsEnabled(boolean itemsEnabled) {
		this.itemsEnabled = itemsEnabled;
	}

	interface ClickHandler {
        public void run();
    }

    void addClickHandler(ClickHandler handler) {
        clickHandlers.add(handler);
    }

    void runClickHandler(int id) {
        // Ids past the end are ignored; handlers run in the order they were added.
        if(id < clickHandlers.size()) {
            clickHandlers.get(id).run();
        }
    }

    void setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader;
    }

    void setOpenCounts(SparseIntArray openCounts) {
        presetOpenCounts = openCounts;
    }

	/**
	 * Writes the ad headline into the name view and the body into the opens view.
	 */
	private void setAdText(ViewGroup view, CharSequence header, CharSequence body) {
		TextView titleTV = (TextView) view.findViewById(R.id.name);
		titleTV.setText(header);

		TextView opensTV = (TextView) view.findViewById(R.id.preset_opens);
		opensTV.setText(body);
	}

	void setAdPositions(ArrayList<Integer> adPos) {
		// Keeps the given list itself; later changes to it change which rows are ads.
		adPositions = adPos;
	}
}
