/*
 * Bundles many small callbacks into one stateless class whose only field is kind, with one shared
 * instance per kind from 0 to 19 exposed as constants. Only apply and e branch on kind. apply
 * turns a database, a throwable or a cursor into a result, and e rebuilds one of several objects
 * from a Bundle stored under numbered keys. The remaining callbacks ignore kind and perform one
 * fixed action, such as forwarding scroll changes, matching frame ids, reporting the minimum SDK
 * version or creating the extractor array, so any constant works for them.
 */
package app.quanonex.church.common.ui.widget;

import a3.b_2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.widget.NestedScrollView;

import b4.d_2;

import e4.c_2;

import e5.m_2;

import h5.f_2;
import h5.j_2;
import h5.o;

import hf.n_2;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import l3.p_2;
import l3.q_2;

import m4.g_2;

import p3.b1;
import p3.c1_2;
import p3.f1_2;
import p3.h_2;
import p3.i1_2;
import p3.o0_2;
import p3.q1_2;
import p3.r0_2;
import p3.s1;
import p3.u1_2;

import q4.d0_2;

import q7.e;

import u3.l_2;

public final class WidgetCallbacks implements NestedScrollView.OnScrollChangeListener, q_2.b_2, o.a_2, h_2.a_2, o.b_2, f_2, g_2.a_2, l_2, x8.g_2.a_2, n_2 {
    /**
     * Shared instances; pick the constant whose kind selects the wanted branch. For example, use
     * SIX for the URI-and-string branch of e, or ONE for the transport-context query in apply.
     */
    public static final WidgetCallbacks ZERO = new WidgetCallbacks(0);
    public static final WidgetCallbacks ONE = new WidgetCallbacks(1);
    public static final WidgetCallbacks TWO = new WidgetCallbacks(2);
    public static final WidgetCallbacks THREE = new WidgetCallbacks(3);
    public static final WidgetCallbacks FOUR = new WidgetCallbacks(4);
    public static final WidgetCallbacks FIVE = new WidgetCallbacks(5);
    public static final WidgetCallbacks SIX = new WidgetCallbacks(6);
    public static final WidgetCallbacks SEVEN = new WidgetCallbacks(7);
    public static final WidgetCallbacks EIGHT = new WidgetCallbacks(8);
    public static final WidgetCallbacks NINE = new WidgetCallbacks(9);
    public static final WidgetCallbacks TEN = new WidgetCallbacks(10);
    public static final WidgetCallbacks ELEVEN = new WidgetCallbacks(11);
    public static final WidgetCallbacks TWELVE = new WidgetCallbacks(12);
    public static final WidgetCallbacks THIRTEEN = new WidgetCallbacks(13);
    public static final WidgetCallbacks FOURTEEN = new WidgetCallbacks(14);
    public static final WidgetCallbacks FIFTEEN = new WidgetCallbacks(15);
    public static final WidgetCallbacks SIXTEEN = new WidgetCallbacks(16);
    public static final WidgetCallbacks SEVENTEEN = new WidgetCallbacks(17);
    public static final WidgetCallbacks EIGHTEEN = new WidgetCallbacks(18);
    public static final WidgetCallbacks NINETEEN = new WidgetCallbacks(19);
    public final int kind;

    public WidgetCallbacks(int kind) {
        this.kind = kind;
    }

    @Override
    public final void a(Object obj, j_2 events) {
        q3.b_2 listener = (q3.b_2) obj;
    }

    @Override
    public final Object apply(Object obj) {
        // Kinds 1 and 2 have their own branches; every other kind, including 0, reads a cursor.
        switch (kind) {
            case 1: {
                SQLiteDatabase database = (SQLiteDatabase) obj;
                b_2 ignored = q_2.y;
                // Lists only transport contexts that have at least one row in events, with
                // duplicates removed by distinct. The cursor is handed to q_2.P along with p_2.v
                // to build the list.
                return (List) q_2.P(database.rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                        new String[0]), p_2.v);
            }
            case 2: {
                Throwable throwable = (Throwable) obj;
                b_2 ignored = q_2.y;
                // Always throws, so this branch never returns a value; the passed throwable is
                // kept as the cause.
                throw new m3.a_2("Timed out while trying to acquire the lock.", throwable);
            }
            default: {
                Cursor cursor = (Cursor) obj;
                b_2 ignored = q_2.y;
                // Advances one row and returns its first column as a Long. Once the cursor has no
                // more rows it returns null, so an empty result yields null rather than zero.
                return !cursor.moveToNext() ? null : Long.valueOf(cursor.getLong(0));
            }
        }
    }

    @Override
    public final String c(Object context) {
        ApplicationInfo applicationInfo = ((Context) context).getApplicationInfo();
        // ApplicationInfo.minSdkVersion exists only from API 24, so older devices, or a null
        // ApplicationInfo, yield an empty string instead of a number.
        return applicationInfo != null && Build.VERSION.SDK_INT >= 24 ? String.valueOf(applicationInfo.minSdkVersion) : "";
    }

    @Override
    public final void b(Object obj) {
        ((t3.h_2.a_2) obj).b();
    }

    // Matches the frame ids "COMM" and "MLLT"; in version 2 only the first three characters are compared.
    @Override
    public final boolean d(int version, int id0, int id1, int id2, int id3) {
        g_2.a_2 predicate = d_2.u;
        return (id0 == 67 && id1 == 79 && id2 == 77 && (id3 == 77 || version == 2)) || (id0 == 77 && id1 == 76 && id2 == 76 && (id3 == 84 || version == 2));
    }

    @Override
    public final h_2 e(Bundle bundle) {
        // Kinds without a case here, such as 0 to 4, 11 to 15 and 17 to 19, fall to the default
        // branch and must supply its keys.
        switch (kind) {
            case 5: {
                o0_2 result;
                // The stored type field must be 0 for this branch; a bundle without it reads as -1
                // and fails the check. Field 2 is read only when field 1 is true.
                h5.a_2.b(bundle.getInt(o0_2.a(0), -1) == 0);
                if (bundle.getBoolean(o0_2.a(1), false)) {
                    result = new o0_2(bundle.getBoolean(o0_2.a(2), false));
                } else {
                    result = new o0_2();
                }
                return result;
            }
            case 6: {
                r0_2.i_2.a_2 builder = new r0_2.i_2.a_2();
                builder.a = (Uri) bundle.getParcelable(r0_2.i_2.a(0));
                builder.b = bundle.getString(r0_2.i_2.a(1));
                builder.c = bundle.getBundle(r0_2.i_2.a(2));
                return new r0_2.i_2(builder, null);
            }
            case 7: {
                return new c1_2(bundle);
            }
            case 8: {
                h_2.a_2<i1_2> creator = i1_2.t;
                // Integer.toString(0, 36) is the key "0"; its value picks which creator decodes
                // the same bundle. Any value outside 0 to 3, including -1 for a missing key,
                // throws IllegalArgumentException.
                int ratingType = bundle.getInt(Integer.toString(0, 36), -1);
                if (ratingType == 0) {
                    return o0_2.w.e(bundle);
                }
                if (ratingType == 1) {
                    return b1.v.e(bundle);
                }
                if (ratingType == 2) {
                    return q1_2.w.e(bundle);
                }
                if (ratingType == 3) {
                    return s1.w.e(bundle);
                }
                throw new IllegalArgumentException(a4.a_2.j("Unknown RatingType: ", ratingType));
            }
            case 9: {
                // Same layout as kind 5, but the type field must equal 3.
                h5.a_2.b(bundle.getInt(s1.a(0), -1) == 3);
                if (bundle.getBoolean(s1.a(1), false)) {
                    return new s1(bundle.getBoolean(s1.a(2), false));
                }
                return new s1();
            }
            case 10: {
                h_2.a_2<u1_2.a_2> creator = u1_2.a_2.y;
                h_2.a_2<d0_2> nestedCreator = d0_2.y;
                Bundle nestedBundle = bundle.getBundle(u1_2.a_2.a(0));
                // A missing nested bundle stops decoding with a NullPointerException here. The
                // decoded nested.t also sizes the fallback arrays below.
                Objects.requireNonNull(nestedBundle);
                d0_2 nested = (d0_2) nestedCreator.e(nestedBundle);
                int[] intArray = bundle.getIntArray(u1_2.a_2.a(1));
                int[] defaultInts = new int[nested.t];
                int[] ints = e.a(intArray, defaultInts);
                boolean[] booleanArray = bundle.getBooleanArray(u1_2.a_2.a(3));
                boolean[] defaultFlags = new boolean[nested.t];
                boolean[] flags = e.a(booleanArray, defaultFlags);
                boolean flag = bundle.getBoolean(u1_2.a_2.a(4), false);
                return new u1_2.a_2(nested, flag, ints, flags);
            }
            case 16: {
                int firstIndex = bundle.getInt(e5.g_2.e.a(0), -1);
                int[] intArray = bundle.getIntArray(e5.g_2.e.a(1));
                int secondIndex = bundle.getInt(e5.g_2.e.a(2), -1);
                // Both indices default to -1 when absent, so either missing key fails this check,
                // and the int array must also be present.
                h5.a_2.b(firstIndex >= 0 && secondIndex >= 0);
                Objects.requireNonNull(intArray);
                return new e5.g_2.e(firstIndex, intArray, secondIndex);
            }
            default: {
                h_2.a_2<m_2> creator = m_2.v;
                Bundle nestedBundle = bundle.getBundle(Integer.toString(0, 36));
                Objects.requireNonNull(nestedBundle);
                d0_2 nested = (d0_2) d0_2.y.e(nestedBundle);
                int[] intArray = bundle.getIntArray(Integer.toString(1, 36));
                Objects.requireNonNull(intArray);

                // For example, an empty int array under key "1" yields the empty list, while {2,
                // 5} is passed to s7.a_2.a_3.
                final List list = intArray.length == 0 ? Collections.emptyList() : new s7.a_2.a_3(intArray);

                return new m_2(nested, list);
            }
        }
    }

    @Override
    public final u3.h_2[] f(Uri uri, Map map) {
        // Ignores the uri and the map, so every source gets the same extractors.
        return createExtractors();
    }

    @Override
    public final void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        BetterNestedScrollView.handleScrollChange(nestedScrollView, scrollX, scrollY, oldScrollX, oldScrollY);
    }

    @Override
    public final void invoke(Object obj) {
        ((f1_2.d_2) obj).E();
    }

    public u3.h_2[] createExtractors() {
        // Builds a new one-element array with a new c_2 on each call, so separate calls never
        // share an extractor instance.
        return new u3.h_2[]{new c_2()};
    }
}
