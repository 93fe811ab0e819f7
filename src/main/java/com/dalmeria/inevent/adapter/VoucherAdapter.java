/*
 * Feeds a RecyclerView list of travel and event vouchers, where each item is a Data subclass whose
 * TYPE picks both its layout and how it is filled. getItemViewType hands the item's TYPE code to
 * onCreateViewHolder, which inflates the matching layout through TYPE.getLayoutResByCode, and
 * onBindViewHolder casts the item back to its subclass and calls the matching mount method. One
 * ViewHolder class serves all five layouts, so each mount method touches only the views of its own
 * layout. Timestamps arrive as epoch seconds and are printed in UTC with the two pattern
 * constants, while the Tool flags decide which ticket rows and whether the QR block appear.
 */
package com.dalmeria.inevent.adapter;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.LabelBuilder;
import com.dalmeria.view.NewTextView;
import com.google.zxing.WriterException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

public class VoucherAdapter extends BaseRecyclerAdapter<VoucherAdapter.Data, VoucherAdapter.ViewHolder> {


    /**
     * Looks up every view id used by any of the five voucher layouts in one pass. A holder is
     * inflated from a single layout, and findViewById returns null for ids that layout lacks, so
     * many of these fields are null in any given holder; only the fields of the layout matching
     * the item's TYPE may be dereferenced.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout ticketContainer;
        private ImageView qrCodeImg;
        private TextView ticketName;
        private TextView ticketEntrance;
        private TextView textEventDuration;
        private TextView textEventPlace;
        private TextView textEventName;
        private TextView imageLocation;
        private ImageView imageEventCover;

        private View layoutQrCode;
        private View layoutEntrance;
        private View layoutTicket;
        private View layoutPersonName;
        private View layoutMessage;

        private TextView ticketPersonName;
        private LinearLayout flightContainer;
        private CardView flightInfosCard;
        private TextView flightDepartureCityName;
        private TextView flightDepartureAirportCode;
        private NewTextView iconPlane;
        private TextView flightArrivalCityName;
        private TextView flightArrivalAirportCode;
        private TextView flightDepartureTime;
        private TextView flightArrivalTime;
        private CardView flightDateCard;
        private TextView flightDepartureDate;
        private CardView flightNumberCard;
        private TextView flightNumber;
        private CardView flightGateCard;
        private TextView flightGateDate;
        private CardView flightSeatCard;
        private TextView flightSeat;
        private TextView flightConfirmationCode;
        private TextView flightAirline;
        private TextView flightInsurance;
        private TextView flightETicket;
        private TextView flightMessage;

        private LinearLayout hotelContainer;
        private CardView hotelInfosCard;
        private TextView hotelName;
        private TextView hotelDescription;
        private TextView hotelAddress;
        private View hotelAddressLayout;
        private TextView hotelCheckInTime;
        private TextView hotelCheckInDate;
        private TextView hotelCheckOutTime;
        private TextView hotelCheckOutDate;
        private LinearLayout hotelCheckinLayout;
        private LinearLayout hotelCheckoutLayout;
        private TextView hotelMessage;

        private LinearLayout shuttleContainer;
        private CardView shuttleInfosCard;
        private TextView shuttleTime;
        private TextView shuttleStart;
        private TextView shuttleEnd;
        private TextView shuttleDriver;
        private TextView shuttleCar;
        private TextView shuttleCarPlate;
        private TextView shuttleMessage;

        private LinearLayout notesContainer;
        private CardView notesCard;
        private TextView note;

        public ViewHolder(View itemView) {
            super(itemView);

            // Ticket layout views, including the event header that EventsAdapter.eventBinder
            // fills.
            this.ticketContainer = (LinearLayout) itemView.findViewById(R.id.ticketContainer);
            this.qrCodeImg = (ImageView) itemView.findViewById(R.id.qrCode);
            this.ticketName = (TextView) itemView.findViewById(R.id.ticketName);
            this.ticketEntrance = (TextView) itemView.findViewById(R.id.ticketEntrance);
            this.textEventDuration = (TextView) itemView.findViewById(R.id.textEventDuration);
            this.textEventPlace = (TextView) itemView.findViewById(R.id.textEventPlace);
            this.textEventName = (TextView) itemView.findViewById(R.id.textEventName);
            this.imageLocation = (TextView) itemView.findViewById(R.id.imageLocation);
            this.imageEventCover = (ImageView) itemView.findViewById(R.id.imageEventCover);

            // Whole rows that are shown or hidden as a unit: the first four by mountTicketView,
            // layoutMessage by mountFlightView.
            this.layoutQrCode = itemView.findViewById(R.id.layoutQrCode);
            this.layoutEntrance = itemView.findViewById(R.id.layoutEntrance);
            this.layoutTicket = itemView.findViewById(R.id.layoutTicket);
            this.layoutPersonName = itemView.findViewById(R.id.layoutPersonName);
            this.layoutMessage = itemView.findViewById(R.id.layoutMessage);

            this.ticketPersonName = (TextView) itemView.findViewById(R.id.ticketPersonName);

            // Flight layout views, filled only by mountFlightView.
            this.flightContainer = (LinearLayout) itemView.findViewById(R.id.flightContainer);
            this.flightInfosCard = (CardView) itemView.findViewById(R.id.flightInfosCard);
            this.flightDepartureCityName = (TextView) itemView.findViewById(R.id.flightDepartureCityName);
            this.flightDepartureAirportCode = (TextView) itemView.findViewById(R.id.flightDepartureAirportCode);
            this.iconPlane = (NewTextView) itemView.findViewById(R.id.iconPlane);
            this.flightArrivalCityName = (TextView) itemView.findViewById(R.id.flightArrivalCityName);
            this.flightArrivalAirportCode = (TextView) itemView.findViewById(R.id.flightArrivalAirportCode);
            this.flightDepartureTime = (TextView) itemView.findViewById(R.id.flightDepartureTime);
            this.flightArrivalTime = (TextView) itemView.findViewById(R.id.flightArrivalTime);
            this.flightDateCard = (CardView) itemView.findViewById(R.id.flightDateCard);
            this.flightDepartureDate = (TextView) itemView.findViewById(R.id.flightDepartureDate);
            this.flightNumberCard = (CardView) itemView.findViewById(R.id.flightNumberCard);
            this.flightNumber = (TextView) itemView.findViewById(R.id.flightNumber);
            this.flightGateCard = (CardView) itemView.findViewById(R.id.flightGateCard);
            this.flightGateDate = (TextView) itemView.findViewById(R.id.flightGateDate);
            this.flightSeatCard = (CardView) itemView.findViewById(R.id.flightSeatCard);
            this.flightSeat = (TextView) itemView.findViewById(R.id.flightSeat);
            this.flightConfirmationCode = (TextView) itemView.findViewById(R.id.flightConfirmationCode);
            this.flightAirline = (TextView) itemView.findViewById(R.id.flightAirline);
            this.flightInsurance = (TextView) itemView.findViewById(R.id.flightInsurance);
            this.flightETicket = (TextView) itemView.findViewById(R.id.flightETicket);
            this.flightMessage = (TextView) itemView.findViewById(R.id.flightMessage);

            // Hotel layout views; hotelCheckinLayout and hotelCheckoutLayout are null-checked
            // before use in mountHotelView.
            this.hotelContainer = (LinearLayout) itemView.findViewById(R.id.hotelContainer);
            this.hotelInfosCard = (CardView) itemView.findViewById(R.id.hotelInfosCard);
            this.hotelName = (TextView) itemView.findViewById(R.id.hotelName);
            this.hotelDescription = (TextView) itemView.findViewById(R.id.hotelDescription);
            this.hotelAddress = (TextView) itemView.findViewById(R.id.hotelAddress);
            this.hotelAddressLayout = itemView.findViewById(R.id.hotelAddressLayout);
            this.hotelCheckInTime = (TextView) itemView.findViewById(R.id.hotelCheckInTime);
            this.hotelCheckInDate = (TextView) itemView.findViewById(R.id.hotelCheckInDate);
            this.hotelCheckOutTime = (TextView) itemView.findViewById(R.id.hotelCheckOutTime);
            this.hotelCheckOutDate = (TextView) itemView.findViewById(R.id.hotelCheckOutDate);
            this.hotelCheckinLayout = (LinearLayout) itemView.findViewById(R.id.hotelCheckinLayout);
            this.hotelCheckoutLayout = (LinearLayout) itemView.findViewById(R.id.hotelCheckoutLayout);
            this.hotelMessage = (TextView) itemView.findViewById(R.id.hotelMessage);

            this.shuttleContainer = (LinearLayout) itemView.findViewById(R.id.shuttleContainer);
            this.shuttleInfosCard = (CardView) itemView.findViewById(R.id.shuttleInfosCard);
            this.shuttleTime = (TextView) itemView.findViewById(R.id.shuttleTime);
            this.shuttleStart = (TextView) itemView.findViewById(R.id.shuttleStart);
            this.shuttleEnd = (TextView) itemView.findViewById(R.id.shuttleEnd);
            this.shuttleDriver = (TextView) itemView.findViewById(R.id.shuttleDriver);
            this.shuttleCar = (TextView) itemView.findViewById(R.id.shuttleCar);
            this.shuttleCarPlate = (TextView) itemView.findViewById(R.id.shuttleCarPlate);
            this.shuttleMessage = (TextView) itemView.findViewById(R.id.shuttleMessage);

            this.notesContainer = (LinearLayout) itemView.findViewById(R.id.notesContainer);
            this.notesCard = (CardView) itemView.findViewById(R.id.notesCard);
            this.note = (TextView) itemView.findViewById(R.id.note);
        }
    }

    /**
     * Base list item. type must be the constant matching the concrete subclass, because
     * onBindViewHolder casts on it: a FlightData tagged HOTEL fails with ClassCastException when
     * bound. A null type fails in getItemViewType and in the switch.
     */
    public static class Data {

        public TYPE type;

    }

    /**
     * Input for mountTicketView; qrCode is the string handed to
     * LabelBuilder.buildStandaloneQrCode, and event feeds the shared event header.
     */
    public static class TicketData extends Data {

        public String qrCode;
        public String ticketName;
        public String personName;
        public Event event;
        public String ticketEntrance;
    }

    /**
     * dateBegin and dateEnd hold epoch seconds; dateBegin gives the departure time and date,
     * dateEnd only the arrival time, and a null timestamp leaves its views untouched.
     */
    public static class FlightData extends Data {

        public String airportBegin;
        public String airportCityBegin;
        public String airportEnd;
        public String airportCityEnd;
        public Long dateBegin;
        public Long dateEnd;
        public String number;
        public String gate;
        public String seat;
        public String confirmation;
        public String airline;
        public String insurance;
        public String eTicket;
        public String message;
        public String status;
        public Long dateIssue;
    }

    /**
     * checkIn and checkOut hold epoch seconds; null or 0 is shown as a dash with an empty date.
     */
    public static class HotelData extends Data {

        public String name;
        public String address;
        public String description;
        public Long checkIn;
        public Long checkOut;
        public String message;
    }

    /**
     * dateBegin holds epoch seconds and is printed as one combined date and time string.
     */
    public static class ShuttleData extends Data {

        public String departure;
        public String arrival;
        public Long dateBegin;
        public String driverName;
        public String carModel;
        public String licensePlate;
        public String message;
    }

    public static class NoteData extends Data {

        public String note;
    }

    /**
     * Joda-Time patterns: two-digit day and month with a four-digit year, and 24-hour hour with
     * minute.
     */
    public static final String DD_MM_YYYY = "dd/MM/yyyy";
    public static final String HH_MM = "HH:mm";

    /**
     * Each constant pairs the view-type code handed to RecyclerView with the layout inflated for
     * it. The codes 1 to 5 are distinct, which getLayoutResByCode relies on since it returns the
     * first match.
     */
    public enum TYPE {
        FLIGHT(1, R.layout.flight_view),
        HOTEL(2, R.layout.hotel_view),
        SHUTTLE(3, R.layout.shuttle_view),
        TICKET(4, R.layout.ticket_view),
        NOTES(5, R.layout.notes_view);

        private int code;

        private int layoutRes;

        TYPE(int code, int layoutRes) {

            this.code = code;
            this.layoutRes = layoutRes;
        }

        public int getCode() {
            return code;
        }

        public int getLayoutRes() {
            return layoutRes;
        }

        /**
         * Linear scan mapping a view-type code back to its layout, e.g. code 2 returns
         * R.layout.hotel_view. An unknown code returns 0 instead of throwing, and
         * onCreateViewHolder passes that 0 straight to LayoutInflater.inflate.
         */
        public static int getLayoutResByCode(int code) {

            for (TYPE type : TYPE.values()) {

                if (type.getCode() == code) {

                    return type.getLayoutRes();
                }
            }

            return 0;
        }
    }

    /**
     * Passed through to EventsAdapter.eventBinder each time a ticket's event header is bound.
     */
    private GlobalContents globalContents;
    /**
     * Read on every ticket bind: isTicket governs the ticket name and entrance rows, isQrCode the
     * QR block.
     */
    private Tool tool;

    public VoucherAdapter(GlobalContents globalContents, Tool tool) {
        this.globalContents = globalContents;
        this.tool = tool;
    }

    @Override
    public VoucherAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the TYPE code returned by getItemViewType, not a layout id, so it is mapped
        // back through getLayoutResByCode. attachToRoot is false because RecyclerView attaches the
        // item view itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(TYPE.getLayoutResByCode(viewType), parent, false));
    }

    @Override
    public void onBindViewHolder(VoucherAdapter.ViewHolder holder, int position) {

        Data data = dataList.get(position);

        // Each branch's cast relies on type matching the concrete Data subclass; all five TYPE
        // constants have a branch.
        switch (data.type) {
            case FLIGHT:
                mountFlightView((FlightData) data, holder);
                break;
            case HOTEL:
                mountHotelView((HotelData) data, holder);
                break;
            case SHUTTLE:
                mountShuttleView((ShuttleData) data, holder);
                break;
            case TICKET:
                mountTicketView((TicketData) data, holder);
                break;
            case NOTES:
                mountNoteView((NoteData) data, holder);
                break;
        }
    }

    /**
     * Fills the flight layout. Airport codes and the plain text fields are set as given, while the
     * two city names fall back to an empty string when null.
     */
    private void mountFlightView(FlightData flightData, ViewHolder holder) {

        holder.flightDepartureAirportCode.setText(flightData.airportBegin);
        holder.flightArrivalAirportCode.setText(flightData.airportEnd);

        if (flightData.dateBegin != null) {
            // Seconds are scaled to milliseconds and printed in UTC rather than the device zone: a
            // dateBegin of 5400 becomes 5,400,000 ms and shows as 01:30. The same instant supplies
            // the departure date.
            DateTime dateTime = new DateTime(1000L * flightData.dateBegin, DateTimeZone.UTC);

            holder.flightDepartureTime.setText(DateTimeFormat.forPattern(HH_MM).print(dateTime));
            holder.flightDepartureDate.setText(DateTimeFormat.forPattern(DD_MM_YYYY).print(dateTime));
        }

        // Only the arrival time is printed, since the holder has no arrival date view.
        if (flightData.dateEnd != null) {
            DateTime dateTime = new DateTime(1000L * flightData.dateEnd, DateTimeZone.UTC);

            holder.flightArrivalTime.setText(DateTimeFormat.forPattern(HH_MM).print(dateTime));
        }

        holder.flightDepartureCityName.setText(flightData.airportCityBegin == null ? "" : flightData.airportCityBegin);
        holder.flightArrivalCityName.setText(flightData.airportCityEnd != null ? flightData.airportCityEnd : "");
        holder.flightNumber.setText(flightData.number);
        // flightGateDate receives the gate text, not a date.
        holder.flightGateDate.setText(flightData.gate);
        holder.flightSeat.setText(flightData.seat);
        holder.flightConfirmationCode.setText(flightData.confirmation);
        holder.flightAirline.setText(flightData.airline);
        holder.flightInsurance.setText(flightData.insurance);
        holder.flightETicket.setText(flightData.eTicket);

        // A null or empty message hides the whole message row, not just its text; the text is only
        // set when the row is shown.
        if (flightData.message != null && flightData.message.length() > 0) {
            holder.layoutMessage.setVisibility(View.VISIBLE);
            holder.flightMessage.setText(flightData.message);

        } else {
            holder.layoutMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the hotel layout. Name, address, description and message each decide their own
     * visibility, and the check-in and check-out blocks always end visible with either a formatted
     * UTC time and date or a dash.
     */
    private void mountHotelView(HotelData hotelData, ViewHolder holder) {

        // Only null hides the name; an empty string still shows an empty name view.
        if (hotelData.name != null) {
            holder.hotelName.setVisibility(View.VISIBLE);
            holder.hotelName.setText(hotelData.name);

        } else {
            holder.hotelName.setVisibility(View.GONE);
        }

        // A null or empty address hides the enclosing row, while a whitespace-only address such as
        // " " is still shown.
        if (hotelData.address != null && !hotelData.address.equals("")) {
            holder.hotelAddressLayout.setVisibility(View.VISIBLE);
            holder.hotelAddress.setVisibility(View.VISIBLE);
            holder.hotelAddress.setText(hotelData.address);

        } else {
            holder.hotelAddressLayout.setVisibility(View.GONE);
        }

        if (hotelData.description != null && !hotelData.description.equals("")) {
            holder.hotelDescription.setVisibility(View.VISIBLE);
            holder.hotelDescription.setText(hotelData.description);

        } else {
            holder.hotelDescription.setVisibility(View.GONE);
        }

        if (hotelData.checkIn != null) {

            // The null check covers a layout that has no check-in container.
            if (holder.hotelCheckinLayout != null) {
                holder.hotelCheckinLayout.setVisibility(View.VISIBLE);
            }

            // Zero is treated like a missing time, so the epoch instant itself is never printed:
            // it gives "-" and an empty date, the same as null.
            if (hotelData.checkIn == 0l) {
                holder.hotelCheckInTime.setText("-");
                holder.hotelCheckInDate.setText("");

            } else {
                // Epoch seconds to milliseconds, printed in UTC: a checkIn of 5400 shows as 01:30.
                DateTime dateCheckin = new DateTime(hotelData.checkIn * 1000l, DateTimeZone.UTC);

                holder.hotelCheckInTime.setText(DateTimeFormat.forPattern(HH_MM).print(dateCheckin));
                holder.hotelCheckInDate.setText(DateTimeFormat.forPattern(DD_MM_YYYY).print(dateCheckin));
            }

        } else {
            holder.hotelCheckInTime.setText("-");
            holder.hotelCheckInDate.setText("");
        }

        // Whichever branch ran, the check-in container ends visible when it exists.
        if (holder.hotelCheckinLayout != null) {
            holder.hotelCheckinLayout.setVisibility(View.VISIBLE);
        }

        // Check-out follows the same rules as check-in: null or 0 gives a dash and an empty date,
        // any other value a UTC time and date.
        if (hotelData.checkOut != null) {

            if (holder.hotelCheckoutLayout != null) {
                holder.hotelCheckoutLayout.setVisibility(View.VISIBLE);
            }

            if (hotelData.checkOut == 0l) {
                holder.hotelCheckOutTime.setText("-");
                holder.hotelCheckOutDate.setText("");

            } else {
                DateTime dateCheckout = new DateTime(hotelData.checkOut * 1000l, DateTimeZone.UTC);

                holder.hotelCheckOutTime.setText(DateTimeFormat.forPattern(HH_MM).print(dateCheckout));
                holder.hotelCheckOutDate.setText(DateTimeFormat.forPattern(DD_MM_YYYY).print(dateCheckout));
            }

        } else {
            holder.hotelCheckOutTime.setText("-");
            holder.hotelCheckOutDate.setText("");
        }

        // As with check-in, the check-out container ends visible on every path when it exists.
        if (holder.hotelCheckoutLayout != null) {
            holder.hotelCheckoutLayout.setVisibility(View.VISIBLE);
        }

        // An empty message hides the message view; otherwise its text is set and shown.
        if (hotelData.message != null && hotelData.message.length() > 0) {
            holder.hotelMessage.setVisibility(View.VISIBLE);
            holder.hotelMessage.setText(hotelData.message);

        } else {
            holder.hotelMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the shuttle layout, with the departure timestamp folded into one text view.
     */
    private void mountShuttleView(ShuttleData shuttleData, ViewHolder holder) {

        if (shuttleData.dateBegin != null) {
            DateTime dateBegin = new DateTime(shuttleData.dateBegin * 1000l, DateTimeZone.UTC);

            // Date and time are joined with one space, giving text in the form dd/MM/yyyy HH:mm in
            // UTC.
            holder.shuttleTime.setText(DateTimeFormat.forPattern(DD_MM_YYYY).print(dateBegin) + " " + DateTimeFormat.forPattern(HH_MM).print(dateBegin));
        }

        // Route, driver and car fields are set directly, with no fallback for null.
        holder.shuttleStart.setText(shuttleData.departure);
        holder.shuttleEnd.setText(shuttleData.arrival);
        holder.shuttleDriver.setText(shuttleData.driverName);
        holder.shuttleCar.setText(shuttleData.carModel);
        holder.shuttleCarPlate.setText(shuttleData.licensePlate);

        // The message view is hidden when the message is null or empty and shown with its text
        // otherwise.
        if (shuttleData.message != null && shuttleData.message.length() > 0) {
            holder.shuttleMessage.setVisibility(View.VISIBLE);
            holder.shuttleMessage.setText(shuttleData.message);

        } else {
            holder.shuttleMessage.setVisibility(View.GONE);
        }
    }

    /**
     * The QR image is built last inside the try. A WriterException from it clears the QR image,
     * after the names, rows and event header have been bound.
     */
    private void mountTicketView(TicketData data, ViewHolder holder) {

        try {

            holder.ticketName.setText(data.ticketName);
            holder.ticketEntrance.setText(data.ticketEntrance);
            holder.ticketPersonName.setText(data.personName);

            // Only a non-null blank name hides the person row: "  " hides it, while null leaves it
            // visible with no text set.
            if (data.personName != null && data.personName.trim().isEmpty()) {
                holder.layoutPersonName.setVisibility(View.GONE);

            } else {
                holder.layoutPersonName.setVisibility(View.VISIBLE);
            }

            // Outside ticket mode both ticket rows are hidden whatever the data holds.
            if (this.tool.isTicket()) {

                // Same rule as the person row: only a non-null blank ticket name hides it, so a
                // null name keeps the row visible.
                if (data.ticketName != null && data.ticketName.trim().isEmpty()) {
                    holder.layoutTicket.setVisibility(View.GONE);

                } else {
                    holder.layoutTicket.setVisibility(View.VISIBLE);
                }

                // A null or blank entrance hides the entrance row.
                if (data.ticketEntrance == null || data.ticketEntrance.trim().isEmpty()) {
                    holder.layoutEntrance.setVisibility(View.GONE);

                } else {
                    holder.layoutEntrance.setVisibility(View.VISIBLE);
                }

            } else {
                holder.layoutEntrance.setVisibility(View.GONE);
                holder.layoutTicket.setVisibility(View.GONE);
            }

            // Fills the event header (location, place, name, duration and cover) through
            // EventsAdapter's static eventBinder, passing globalContents along.
            EventsAdapter.eventBinder(
                    data.event,
                    holder.imageLocation,
                    holder.textEventPlace,
                    holder.textEventName,
                    holder.textEventDuration,
                    holder.imageEventCover,
                    this.globalContents);

            // layoutQrCode is made visible before the bitmap is built, so a failed build leaves
            // the row shown with the image cleared by the catch.
            if (this.tool.isQrCode()) {
                holder.layoutQrCode.setVisibility(View.VISIBLE);
                holder.qrCodeImg.setImageBitmap(LabelBuilder.buildStandaloneQrCode(data.qrCode, 600));

            } else {
                holder.layoutQrCode.setVisibility(View.GONE);
            }

        } catch (WriterException e) {
            holder.qrCodeImg.setImageBitmap(null);
            e.printStackTrace();
        }
    }

    /**
     * Fills the notes layout's single text view; no visibility logic applies.
     */
    private void mountNoteView(NoteData data, ViewHolder holder) {
        holder.note.setText(data.note);
    }

    /**
     * Returns the TYPE code rather than a layout id; onCreateViewHolder receives it as viewType
     * and maps it back to a layout.
     */
    @Override
    public int getItemViewType(int position) {
        return dataList.get(position).type.getCode();
    }
}
