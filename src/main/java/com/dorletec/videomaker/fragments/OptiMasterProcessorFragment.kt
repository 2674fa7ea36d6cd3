/*
 * An empty support-library fragment with no behaviour of its own.
 */
package com.dorletec.videomaker.fragments

import android.support.v4.app.Fragment

class OptiMasterProcessorFragment : Fragment()
