package online.dalvalor.miroir3;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.report.ChartBuilder;
import app.report.ChartData;

/**
 * The chart wheel, full screen: European (type 1, drawn by AstroChart, Ascendant on the left)
 * or American (type 2, drawn by ChartDrawer on a fixed zodiac).
 */
public class ZoomCarte extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        // day:month:year:hour:minute:0:longitude:latitude:timeZone:summerTime:firstName:sex
        String[] data = getIntent().getStringExtra("data").split(":");
        ChartBuilder builder = new ChartBuilder();
        builder.computePlanets = true;
        builder.computeHouses = true;
        builder.computeAspects = true;
        // House system 0 is always used here.
        builder.compute(Integer.parseInt(data[0]), Integer.parseInt(data[1]), Integer.parseInt(data[2]),
                Integer.parseInt(data[3]), Integer.parseInt(data[4]), Double.parseDouble(data[6]), Double.parseDouble(data[7]),
                Double.parseDouble(data[8]), Double.parseDouble(data[9]), 0);
        builder.data.firstName = data[10];
        // The extra carries no last name, so it is set empty.
        builder.data.lastName = "";
        builder.data.gender = data[11];
        // type_carte defaults to 1, the European wheel.
        setContentView(new ChartView(this, builder.data, getIntent().getIntExtra("type_carte", 1)));
    }

    private static class ChartView extends View {
        private final ChartData chart;
        private final int mapType;

        ChartView(Context context, ChartData chart, int mapType) {
            super(context);
            this.chart = chart;
            this.mapType = mapType;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The wheel is square on the shorter side, so it fits in either orientation.
            int size = Math.min(getWidth(), getHeight());
            // Any type other than 2 draws the European wheel.
            if (mapType == 2) {
                // A fresh drawer is set up on every draw from the same chart.
                ChartDrawer drawer = new ChartDrawer();
                drawer.assets = getContext().getAssets();
                drawer.context = getContext();
                drawer.chart = chart;
                drawer.width = size;
                drawer.height = size;
                drawer.drawBackground(canvas);
                drawer.drawChart();
            } else {
                AstroChart astroChart = new AstroChart(getContext());
                astroChart.chart = chart;
                astroChart.assets = getContext().getAssets();
                astroChart.draw(canvas, size, size);
            }
        }
    }
}
